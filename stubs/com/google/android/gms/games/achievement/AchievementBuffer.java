// Stand-in for Play Games Services' AchievementBuffer (not served; no Play services on these machines).
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer
{
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements)
	{
		mAchievements = achievements;
	}

	public int getCount()
	{
		return mAchievements.size();
	}

	public Achievement get(int position)
	{
		return mAchievements.get(position);
	}

	/** Frees what the buffer holds; it is empty after. */
	public void release()
	{
		mAchievements.clear();
	}
}
