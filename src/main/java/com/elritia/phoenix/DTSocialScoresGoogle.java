/*
 * Keeps achievement progress and best leaderboard scores for the engine, in memory and in
 * per-player files in app-private storage, and forwards changes to the Play Games clients when
 * those exist. mAchievements holds the service's view, or defaults created the first time an ID is
 * used; mLocalAchievements is the persisted copy. Each achievement setter first copies the service
 * entry over the local one, then applies the change, sends it to the service and saves the file if
 * anything changed. After sign-in the clients are fetched, local data is reloaded if the player
 * changed, and achievements are loaded from the service and merged, with local progress above the
 * service's sent back to it. File names end in the owner's getScoringCurrentPlayerID, so its
 * sign-in state decides whose data is read or written.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DTSocialScoresGoogle
        extends DTSocialScores
{
    /**
     * Each prefix is followed by the player ID to form a file name.
     */
    private static final String LOCAL_ACHIEVEMENT_FILENAME_PREFIX = "GPSAchievement_";
    private static final String LOCAL_LEADERBOARD_FILENAME_PREFIX = "GPSScores_";

    private DMSocialServicesGoogle mDMSocialServices;

    private AchievementsClient mAchievementsClient = null;
    private LeaderboardsClient mLeaderboardsClient = null;

    /**
     * Read by getAchievementProgress. An ID the service never reported gets an incremental entry
     * of 0 of 100 steps when first changed.
     */
    private HashMap<String, AchievementProgress> mAchievements;
    /**
     * After a service load, an ID that was new to local data shares one AchievementProgress object
     * with mAchievements.
     */
    private HashMap<String, AchievementProgress> mLocalAchievements;
    private HashMap<String, Long> mLocalLeaderboards;

    public DTSocialScoresGoogle(DMSocialServicesGoogle dmSocialServices)
    {
        mDMSocialServices = dmSocialServices;

        mAchievements = new HashMap<>();

        mLocalAchievements = new HashMap<>();

        mLocalLeaderboards = new HashMap<>();

        loadLocalLeaderboardScores();
        loadLocalAchievements();
    }

    public void onSignInFailed()
    {
    }

    public void onSignInSucceeded()
    {
        if (!mDMSocialServices.isScoringSignedIn())
        {
            return;
        }

        Activity activity = DCCore.getInstance().getActivity();

        mAchievementsClient = PlayGames.getAchievementsClient(activity);

        mLeaderboardsClient = PlayGames.getLeaderboardsClient(activity);

        // Check to see if the user has changed.
        String lastPlayerID = mDMSocialServices.getScoringLastPlayerID();
        // Reloads only when a previous ID exists and differs from the current one. The owner
        // writes the new ID to preferences after this method returns.
        if (!lastPlayerID.isEmpty() && lastPlayerID.compareTo(mDMSocialServices.getScoringCurrentPlayerID()) != 0)
        {
            // A different account has logged in, load its own local data in place of the last one's
            loadLocalAchievements();

            loadLocalLeaderboardScores();
        }

        syncAchievements();
        syncScores();
    }

    public void showAchievements()
    {
        if (!mDMSocialServices.isScoringSignedIn())
        {
            return;
        }

        if (mAchievementsClient == null)
        {
            return;
        }

        // The intent arrives asynchronously. A failed task is ignored and nothing is shown.
        Task<Intent> task = mAchievementsClient.getAchievementsIntent();
        task.addOnCompleteListener((requestTask) ->
        {
            if (requestTask.isSuccessful())
            {
                Intent data = requestTask.getResult();

                DCCore.getInstance().getActivity().startActivityForResult(data, GameServicesHelper.RC_UNUSED);
            }
        });
    }

    public int getAchievementProgress(String achievementID)
    {
        AchievementProgress progress = mAchievements.get(achievementID);
        if (progress != null)
        {
            // Integer percent. For example, 3 of 8 steps gives 300 / 8 = 37, and an unlocked
            // standard achievement of 1 of 1 gives 100.
            return progress.mCurrentStep * 100 / progress.mTotalStep;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Marks an achievement fully done locally and in memory, and calls unlockImmediate whatever
     * its type.
     */
    public void completeAchievement(String achievementID)
    {
        AchievementProgress localProgress = mLocalAchievements.get(achievementID);
        AchievementProgress progress = mAchievements.get(achievementID);

        boolean dirty = false;

        // A new local entry counts as dirty, so the file is written even if nothing else changes.
        if (localProgress == null)
        {
            localProgress = new AchievementProgress();
            mLocalAchievements.put(achievementID, localProgress);
            dirty = true;
        }

        // The default of 100 steps makes the step count equal the percent.
        if (progress == null)
        {
            progress = new AchievementProgress();
            progress.mCurrentStep = 0;
            progress.mTotalStep = 100;
            progress.mType = Achievement.TYPE_INCREMENTAL;
            mAchievements.put(achievementID, progress);
        }

        // Service values overwrite the local ones here, so any local lead is replaced before the
        // change is applied.
        if ((localProgress.mType != progress.mType) || (localProgress.mCurrentStep != progress.mCurrentStep) || (localProgress.mTotalStep != progress.mTotalStep))
        {
            localProgress.mType = progress.mType;
            localProgress.mCurrentStep = progress.mCurrentStep;
            localProgress.mTotalStep = progress.mTotalStep;
            dirty = true;
        }

        // An entry that is already complete makes no service call.
        if (localProgress.mCurrentStep != localProgress.mTotalStep)
        {
            localProgress.mCurrentStep = localProgress.mTotalStep;

            progress.mCurrentStep = localProgress.mCurrentStep;

            // With no client, only local and in-memory data change. The saved local value is sent
            // after the next sign-in by onLoadAchievementsSuccess.
            if (mAchievementsClient != null)
            {
                mAchievementsClient.unlockImmediate(achievementID);
            }

            dirty = true;
        }

        if (dirty)
        {
            saveLocalAchievements();
        }
    }

    /**
     * progress is a percentage, where 100 means complete.
     */
    public void setAchievementProgress(String achievementID, int progress)
    {
        AchievementProgress localProgress = mLocalAchievements.get(achievementID);
        AchievementProgress achievement = mAchievements.get(achievementID);

        boolean dirty = false;

        if (localProgress == null)
        {
            localProgress = new AchievementProgress();
            mLocalAchievements.put(achievementID, localProgress);
            dirty = true;
        }

        if (achievement == null)
        {
            achievement = new AchievementProgress();
            achievement.mCurrentStep = 0;
            achievement.mTotalStep = 100;
            achievement.mType = Achievement.TYPE_INCREMENTAL;
            mAchievements.put(achievementID, achievement);
        }

        if ((localProgress.mType != achievement.mType) || (localProgress.mCurrentStep != achievement.mCurrentStep) || (localProgress.mTotalStep != achievement.mTotalStep))
        {
            localProgress.mType = achievement.mType;
            localProgress.mCurrentStep = achievement.mCurrentStep;
            localProgress.mTotalStep = achievement.mTotalStep;
            dirty = true;
        }

        // Standard achievements unlock only at 100 or above; lower values are ignored.
        if (localProgress.mType == Achievement.TYPE_STANDARD)
        {
            // if completed
            if (progress >= 100)
            {
                localProgress.mCurrentStep = localProgress.mTotalStep;

                achievement.mCurrentStep = localProgress.mCurrentStep;

                if (mAchievementsClient != null)
                {
                    mAchievementsClient.unlockImmediate(achievementID);
                }

                dirty = true;
            }
        }
        else
        {
            // Example: 8 total steps, 2 done, progress 50 gives newProgress 4 and an increment of
            // 2. Progress 20 gives 1, a negative increment, so nothing happens and progress never
            // drops. Progress 150 gives an increment of 10: the local value is capped at 8, but 10
            // is sent.
            int newProgress = localProgress.mTotalStep * progress / 100;
            int increment = newProgress - localProgress.mCurrentStep;
            if (increment > 0)
            {
                localProgress.mCurrentStep += increment;
                localProgress.mCurrentStep = Math.min(localProgress.mCurrentStep, localProgress.mTotalStep);

                achievement.mCurrentStep = localProgress.mCurrentStep;

                if (mAchievementsClient != null)
                {
                    mAchievementsClient.incrementImmediate(achievementID, increment);
                }

                dirty = true;
            }
        }

        if (dirty)
        {
            saveLocalAchievements();
        }
    }

    public void syncAchievements()
    {
        if (mAchievementsClient != null)
        {
            // true asks the client to reload from the server instead of its cache. Only success is
            // handled, so a failed load leaves both maps unchanged.
            Task<AnnotatedData<AchievementBuffer>> task = mAchievementsClient.load(true);
            task.addOnSuccessListener(this::onLoadAchievementsSuccess);
        }
    }

    private void onLoadAchievementsSuccess(AnnotatedData<AchievementBuffer> result)
    {
        if (result != null)
        {
            try
            {
                AchievementBuffer list = result.get();
                if (list != null)
                {
                    for (int i = 0; i < list.getCount(); ++i)
                    {
                        Achievement achievement = list.get(i);

                        AchievementProgress progress = new AchievementProgress();
                        progress.mType = achievement.getType();

                        // Standard achievements become 0 or 1 of 1 step, so the percent comparison
                        // below works for both types.
                        if (progress.mType == Achievement.TYPE_STANDARD)
                        {
                            progress.mCurrentStep = achievement.getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
                            progress.mTotalStep = 1;
                        }
                        else
                        {
                            progress.mCurrentStep = achievement.getCurrentSteps();
                            progress.mTotalStep = achievement.getTotalSteps();
                        }

                        String achievementID = achievement.getAchievementId();

                        // Store the achievements
                        mAchievements.put(achievementID, progress);

                        // Update the local achievement
                        AchievementProgress localProgress = mLocalAchievements.get(achievementID);
                        if (localProgress != null)
                        {
                            // Example: local 6 of 8 (0.75) against service 4 of 8 (0.5) calls
                            // setAchievementProgress with 75. That copies 4 of 8 into local, then
                            // increments by 8 * 75 / 100 - 4 = 2.
                            float localPercent = localProgress.mCurrentStep * 1.0f / localProgress.mTotalStep;
                            float servicePercent = progress.mCurrentStep * 1.0f / progress.mTotalStep;
                            if (localPercent > servicePercent)
                            {
                                setAchievementProgress(achievementID, (int)Math.floor(100 * localPercent));
                            }
                        }
                        else
                        {
                            mLocalAchievements.put(achievementID, progress);
                            saveLocalAchievements();
                        }
                    }

                    // Take any achievements in the local data that were not in the data returned by the service and add them.
                    for (Map.Entry<String, AchievementProgress> currLocal : mLocalAchievements.entrySet())
                    {
                        String achievementID = currLocal.getKey();
                        AchievementProgress localProgress = currLocal.getValue();
                        if (!mAchievements.containsKey(achievementID))
                        {
                            // For these IDs setAchievementProgress creates the 0 of 100 default,
                            // copies it over the local entry and reapplies the local percent.
                            // Local 3 of 4 becomes an increment of 75. Only mAchievements gains
                            // keys here, so iterating the local map is not disturbed.
                            setAchievementProgress(achievementID, 100 * localProgress.mCurrentStep / localProgress.mTotalStep);
                        }
                    }

                    // Any exception in the loops is swallowed and skips this release.
                    list.release();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    private void loadLocalAchievements()
    {
        // Starts empty, so a missing or unreadable file leaves no data.
        mLocalAchievements = new HashMap<>();

        try
        {
            String filename = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();

            try (FileInputStream fis = DCCore.getInstance().getApplication().openFileInput(filename);
                 ObjectInputStream ois = new ObjectInputStream(fis))
            {
                mLocalAchievements = (HashMap<String, AchievementProgress>) ois.readObject();
            }
        }
        catch (Exception e)
        {
        }
    }

    private void saveLocalAchievements()
    {
        try
        {
            String filename = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();

            // Rewrites the whole file. Failures are ignored, so memory and file can disagree until
            // the next successful save.
            FileOutputStream fos = DCCore.getInstance().getApplication().openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mLocalAchievements);
            oos.close();
            fos.close();
        }
        catch (Exception e)
        {
            // Fail silently on save
        }
    }

    public void showLeaderboards()
    {
        if (!mDMSocialServices.isScoringSignedIn())
        {
            return;
        }

        if (mLeaderboardsClient == null)
        {
            return;
        }

        // Same pattern as showAchievements: a failed intent task shows nothing.
        Task<Intent> task = mLeaderboardsClient.getAllLeaderboardsIntent();
        task.addOnCompleteListener((requestTask) ->
        {
            if (requestTask.isSuccessful())
            {
                Intent data = requestTask.getResult();

                DCCore.getInstance().getActivity().startActivityForResult(data, GameServicesHelper.RC_UNUSED);
            }
        });
    }

    public void syncScores()
    {
    }

    public void showLeaderboard(String leaderboardID)
    {
        if (!mDMSocialServices.isScoringSignedIn())
        {
            return;
        }

        if (mLeaderboardsClient == null)
        {
            return;
        }

        Task<Intent> task = mLeaderboardsClient.getLeaderboardIntent(leaderboardID);
        task.addOnCompleteListener((requestTask) ->
        {
            if (requestTask.isSuccessful())
            {
                Intent data = requestTask.getResult();

                DCCore.getInstance().getActivity().startActivityForResult(data, GameServicesHelper.RC_UNUSED);
            }
        });
    }

    public long getLeaderboardRank(String leaderBoardID)
    {
        // Returns -1 for every leaderboard.
        return -1;
    }

    public long getLeaderboardScore(String leaderBoardID)
    {
        // The best score recorded on this device, not one fetched from the service. It is 0 when
        // no score exists.
        Long best = mLocalLeaderboards.get(leaderBoardID);
        if (best != null)
        {
            return best;
        }

        return 0;
    }

    public void submitLeaderboardScore(String leaderBoardID, long score)
    {
        // Update the local leaderboard score
        boolean dirty = false;
        // Only a higher score replaces the stored one. With 500 stored, submitting 300 keeps 500
        // locally, but 300 is still sent to the service if signed in.
        Long localScore = mLocalLeaderboards.get(leaderBoardID);
        if (localScore == null)
        {
            mLocalLeaderboards.put(leaderBoardID, score);
            dirty = true;
        }
        else if (score > localScore)
        {
            mLocalLeaderboards.put(leaderBoardID, score);
            dirty = true;
        }

        if (dirty)
        {
            saveLocalLeaderboardScores();
        }

        if (!mDMSocialServices.isScoringSignedIn())
        {
            return;
        }

        if (mLeaderboardsClient == null)
        {
            return;
        }

        mLeaderboardsClient.submitScoreImmediate(leaderBoardID, score);
    }
    public void getLeaderboardTable(String searchCriteria, int maxResults, int timeSpan, int searchType)
    {
        // Answers at once through the native callback with maxResults and null data.
        nativeLeaderboardTableCallback(maxResults, null, null, null);
    }

    private void loadLocalLeaderboardScores()
    {
        // Same reset-then-read pattern as loadLocalAchievements.
        mLocalLeaderboards = new HashMap<>();

        try
        {
            String filename = LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();

            try (FileInputStream fis = DCCore.getInstance().getApplication().openFileInput(filename);
                 ObjectInputStream ois = new ObjectInputStream(fis))
            {
                mLocalLeaderboards = (HashMap<String, Long>) ois.readObject();
            }
        }
        catch (Exception e)
        {
        }
    }

    private void saveLocalLeaderboardScores()
    {
        try
        {
            String filename = LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getScoringCurrentPlayerID();

            FileOutputStream fos = DCCore.getInstance().getApplication().openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mLocalLeaderboards);
            oos.close();
            fos.close();
        }
        catch (Exception e)
        {
            // Fail silently on save
        }
    }
}
