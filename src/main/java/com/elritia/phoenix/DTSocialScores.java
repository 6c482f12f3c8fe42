package com.elritia.phoenix;

/**
 * Base of the achievements and leaderboards object.
 */
public abstract class DTSocialScores
{
	// Hands a leaderboard table of count rows to the native side
	protected native void nativeLeaderboardTableCallback(int count, String[] playerNames, long[] scores, long[] ranks);
}
