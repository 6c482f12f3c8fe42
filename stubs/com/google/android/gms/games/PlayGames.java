// Stand-in for Play Games Services' PlayGames (not served; no Play services on these machines).
package com.google.android.gms.games;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class PlayGames
{
	private PlayGames()
	{
	}

	public static GamesSignInClient getGamesSignInClient(Activity activity)
	{
		return new GamesSignInClient();
	}

	public static PlayersClient getPlayersClient(Activity activity)
	{
		return new PlayersClient();
	}

	public static AchievementsClient getAchievementsClient(Activity activity)
	{
		return new AchievementsClient();
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity)
	{
		return new LeaderboardsClient();
	}

	// Test and example calls below; the real PlayGames has none of them.

	/** The account the next sign-in gives; the current one is signed out. */
	public static void switchPlayer(String playerId, String displayName)
	{
		PlayGamesService.player = new Player(playerId, displayName);
		PlayGamesService.signedIn = false;
	}

	/** type 0 = standard, 1 = incremental. */
	public static void defineAchievement(String id, int type, int totalSteps)
	{
		PlayGamesService.definitions.put(id, new int[] { type, totalSteps });
	}

	/** The current player's steps. */
	public static int getCurrentSteps(String achievementId)
	{
		return PlayGamesService.playerSteps().getOrDefault(achievementId, 0);
	}

	public static boolean isUnlocked(String achievementId)
	{
		int[] definition = PlayGamesService.definitions.get(achievementId);
		return definition != null && getCurrentSteps(achievementId) >= definition[1];
	}

	public static List<Long> getSubmittedScores(String leaderboardId)
	{
		return new ArrayList<>(PlayGamesService.scores(leaderboardId));
	}

	/** Back to signed out, the default player, nothing defined or held. */
	public static void reset()
	{
		PlayGamesService.reset();
	}
}
