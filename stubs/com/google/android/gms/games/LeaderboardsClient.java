// Stand-in for Play Games Services' LeaderboardsClient (not served; no Play services on these machines).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stores every score in order, not a player's best, and submitScoreImmediate gives no
 * ScoreSubmissionData, unlike the real client.
 */
public class LeaderboardsClient
{
	LeaderboardsClient()
	{
	}

	public Task<Intent> getAllLeaderboardsIntent()
	{
		if (!PlayGamesService.signedIn)
		{
			return Tasks.forException(PlayGamesService.notSignedIn());
		}
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId)
	{
		if (!PlayGamesService.signedIn)
		{
			return Tasks.forException(PlayGamesService.notSignedIn());
		}
		Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
		intent.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
		return Tasks.forResult(intent);
	}

	public Task<Void> submitScoreImmediate(String leaderboardId, long score)
	{
		if (!PlayGamesService.signedIn)
		{
			return Tasks.forException(PlayGamesService.notSignedIn());
		}
		PlayGamesService.scores(leaderboardId).add(score);
		return Tasks.forResult(null);
	}
}
