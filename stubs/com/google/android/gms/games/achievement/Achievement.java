// Stand-in for Play Games Services' Achievement (not served; no Play services on these machines).
package com.google.android.gms.games.achievement;

/**
 * A class here, the real one an interface; state comes from steps, never hidden.
 */
public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mAchievementId;
	private final int mType;
	private final int mCurrentSteps;
	private final int mTotalSteps;

	public Achievement(String achievementId, int type, int currentSteps, int totalSteps)
	{
		mAchievementId = achievementId;
		mType = type;
		mCurrentSteps = currentSteps;
		mTotalSteps = totalSteps;
	}

	public String getAchievementId()
	{
		return mAchievementId;
	}

	public int getType()
	{
		return mType;
	}

	public int getState()
	{
		return mCurrentSteps >= mTotalSteps ? STATE_UNLOCKED : STATE_REVEALED;
	}

	public int getCurrentSteps()
	{
		return mCurrentSteps;
	}

	public int getTotalSteps()
	{
		return mTotalSteps;
	}
}
