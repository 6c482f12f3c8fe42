/*
 * Wraps Google Play Games sign-in for the engine. It checks whether Play Games can be used,
 * creates a GameServicesHelper once Play Services reports SUCCESS, and passes sign-in results to
 * the DTSocialScoresGoogle object it owns. Support is checked on construction, on every resume,
 * and from update once CONNECTION_RECHECK_WAIT_TIME has passed since the last check. A sign-in
 * success sets a flag that the next update call consumes, so nativeScoringSignedIn runs from
 * update rather than inside the helper's callback. The last signed-in player ID is kept in shared
 * preferences, so player-keyed data still has an ID when no player is available.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.Player;

public class DMSocialServicesGoogle
    extends DMSocialServices
    implements GameServicesHelper.GameHelperListener
{
    /**
     * Milliseconds between the checks made from update; 60000 ms is one minute.
     */
    private static final long CONNECTION_RECHECK_WAIT_TIME = 60000;

    /**
     * Manifest meta-data key whose value must be non-empty before Play Services availability is
     * even queried.
     */
    private static final String GOOGLE_PLAY_APP_ID_METADATA_NAME = "com.google.android.gms.games.APP_ID";

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Created only by recheckForSupport, the first time availability is SUCCESS. While it is null,
     * sign-in calls do nothing and player queries return null.
     */
    private GameServicesHelper mHelper = null;
    private DTSocialScoresGoogle mDTSocialScores = null;

    private boolean mIsSigningIn = false;
    private boolean mIsSupported = false;
    /**
     * Result of the previous check. The error dialog and report appear only when a new result
     * differs from this one, so a lasting failure is reported once and not every minute. It starts
     * at SUCCESS, so the first failure is reported.
     */
    private int mLastConnectionResult = ConnectionResult.SUCCESS;
    private long mLastCheckTime = 0;

    /**
     * Set by onSignInSucceeded and cleared by update just before it calls nativeScoringSignedIn.
     */
    private boolean mNotifySignInOnUpdate = false;

    public static final String LAST_ID_KEY_NAME = "GameServices_LastID";

    public DMSocialServicesGoogle()
    {
        super();

        // The check runs before the scores object is built. That object's constructor loads files
        // named after getScoringCurrentPlayerID, which reads mHelper.
        recheckForSupport();

        mDTSocialScores = new DTSocialScoresGoogle(this);
    }

    @Override
    public void resume(Activity activity)
    {
        super.resume(activity);

        recheckForSupport();
    }

    public void start(Activity activity)
    {
        super.start(activity);

        if (mHelper != null)
        {
            // A start that arrives while the helper is still null is not passed on.
            mHelper.onStart(activity);
        }
    }

    public void stop(Activity activity)
    {
        super.stop(activity);
    }

    public void update(Activity activity)
    {
        super.update(activity);

        // Handles the deferred sign-in notification at most once for each success.
        if (mNotifySignInOnUpdate)
        {
            mNotifySignInOnUpdate = false;

            nativeScoringSignedIn();
        }

        // Every path through recheckForSupport resets mLastCheckTime, so this fires at most once
        // per wait period.
        if (System.currentTimeMillis() - mLastCheckTime >= CONNECTION_RECHECK_WAIT_TIME)
        {
            recheckForSupport();
        }
    }

    public GamesSignInClient getClient()
    {
        // Any exception from the helper is swallowed and reported as null, the same as when no
        // helper exists.
        try
        {
            if (mHelper != null)
            {
                return mHelper.getClient();
            }
        }
        catch (Exception ignored)
        {
        }

        return null;
    }

    // the achievements and leaderboards object, for the engine
    public DTSocialScoresGoogle getDTSocialScores()
    {
        return mDTSocialScores;
    }

    public Player getCurrentPlayer()
    {
        try
        {
            if (mHelper != null)
            {
                return mHelper.getPlayer();
            }
        }
        catch (Exception ignored)
        {
        }

        return null;
    }

    public String getScoringCurentPlayerDisplayName()
    {
        Player player = getCurrentPlayer();
        if (player != null)
        {
            return player.getDisplayName();
        }

        // Empty name when no player is available.
        return "";
    }

    public String getScoringCurrentPlayerID()
    {
        Player player = getCurrentPlayer();
        if (player != null)
        {
            return player.getPlayerId();
        }

        // With no current player, this falls back to the ID saved by onSignInSucceeded, or the
        // empty default if none was ever saved.
        return getScoringLastPlayerID();
    }

    public String getScoringLastPlayerID()
    {
        return DCCore.getInstance().getSharedPreferences().getString(LAST_ID_KEY_NAME, "");
    }

    public boolean isScoringSupported()
    {
        return mIsSupported;
    }

    public boolean isScoringSignedIn()
    {
        // Signed-in state comes from the helper, not from mIsSigningIn.
        return mHelper != null && mHelper.isSignedIn();
    }

    public boolean isScoringSigningIn()
    {
        return mIsSigningIn;
    }

    public void scoringSignIn(boolean userInitiated)
    {
        // Without a helper, nothing happens and mIsSigningIn is left false. Otherwise the flag
        // stays true until the helper calls onSignInFailed or onSignInSucceeded.
        if (mHelper != null)
        {
            mIsSigningIn = true;
            if (userInitiated)
            {
                mHelper.beginUserInitiatedSignIn();
            }
            else
            {
                mHelper.beginAutomatedSignIn();
            }
        }
    }

    public void scoringSignOut()
    {
        if (mHelper != null)
        {
            mHelper.signOut();
        }
    }

    public void onSignInFailed()
    {
        mDTSocialScores.onSignInFailed();

        mIsSigningIn = false;
    }

    public void onSignInSucceeded()
    {
        // The scores object is notified first. It compares getScoringLastPlayerID with the current
        // ID to detect an account change, so the preference must still hold the previous player at
        // that point; this is why the write comes last.
        mDTSocialScores.onSignInSucceeded();

        mIsSigningIn = false;

        mNotifySignInOnUpdate = true;

        SharedPreferences.Editor editor = DCCore.getInstance().getSharedPreferences().edit();
        // If no player is available, getScoringCurrentPlayerID returns the stored ID, so the same
        // value is written back.
        editor.putString(LAST_ID_KEY_NAME, getScoringCurrentPlayerID());
        editor.apply();
    }

    private void recheckForSupport()
    {
        Application app = DCCore.getInstance().getApplication();
        Activity activity = DCCore.getInstance().getActivity();
        Bundle manifestMetaData = DCCore.getInstance().getMetadataBundle();
        // A missing meta-data bundle or app ID turns support off without a dialog or error report.
        // Because SERVICE_INVALID is recorded, a following check that gets SERVICE_INVALID from
        // Play Services counts as unchanged.
        if (manifestMetaData == null)
        {
            Log.e("Google Play Games", "Cannot query manifest meta-data which is required for Google Play Games integration.");
            mIsSupported = false;
            mLastCheckTime = System.currentTimeMillis();
            mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
            return;
        }

        String playAppID = manifestMetaData.getString(GOOGLE_PLAY_APP_ID_METADATA_NAME, "");
        if (playAppID.isEmpty())
        {
            Log.e("Google Play Games", "Expected a meta-data tag called \"" + GOOGLE_PLAY_APP_ID_METADATA_NAME + "\" in manifest data, but could not be found; Google Play Games support will be disabled until this is defined.");
            mIsSupported = false;
            mLastCheckTime = System.currentTimeMillis();
            mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
            return;
        }

        int connectedResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);

        if (connectedResult != ConnectionResult.SUCCESS)
        {
            mIsSupported = false;

            // Example: SUCCESS, then SERVICE_MISSING, shows the dialog and sends one report. A
            // second SERVICE_MISSING a minute later shows nothing.
            if (mLastConnectionResult != connectedResult)
            {
                GooglePlayServicesUtil.showErrorDialogFragment(connectedResult, activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);

                String errorCode;
                String errorMessage;

                switch (connectedResult)
                {
                // Any code not listed below gets an <<UNKNOWN>> label that carries the raw number.
                default:
                    errorCode = "<<UNKNOWN>> (" + connectedResult + ")";
                    errorMessage = "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!";
                    break;

                case ConnectionResult.SERVICE_MISSING:
                    errorCode = "ConnectionResult.SERVICE_MISSING (" + connectedResult + ")";
                    errorMessage = "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.";
                    break;

                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    errorCode = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (" + connectedResult + ")";
                    errorMessage = "Google Play Services is old and an update is required before Google Play Games will work.";
                    break;

                case ConnectionResult.SERVICE_DISABLED:
                    errorCode = "ConnectionResult.SERVICE_DISABLED (" + connectedResult + ")";
                    errorMessage = "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.";
                    break;

                case ConnectionResult.SERVICE_INVALID:
                    errorCode = "ConnectionResult.SERVICE_INVALID (" + connectedResult + ")";
                    errorMessage = "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.";
                    break;
                }

                DCCore.getInstance().sendErrorReport(errorCode, errorMessage);
            }
        }
        else
        {
            mIsSupported = true;

            // The helper is made once and kept. A later failed check clears mIsSupported but
            // leaves the helper in place.
            if (mHelper == null)
            {
                mHelper = new GameServicesHelper(activity);
                mHelper.setup(this);
            }
        }

        // Recorded for the change test above and for the timer in update.
        mLastCheckTime = System.currentTimeMillis();
        mLastConnectionResult = connectedResult;
    }
}
