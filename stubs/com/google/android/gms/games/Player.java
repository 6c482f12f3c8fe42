// Stand-in for Play Games Services' Player (not served; no Play services on these machines).
package com.google.android.gms.games;

public class Player
{
	private final String mPlayerId;
	private final String mDisplayName;

	Player(String playerId, String displayName)
	{
		mPlayerId = playerId;
		mDisplayName = displayName;
	}

	public String getPlayerId()
	{
		return mPlayerId;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}
}
