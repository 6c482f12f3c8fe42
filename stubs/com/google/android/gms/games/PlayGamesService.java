// Stand-in for the Play Games service itself: the in-memory state behind the stand-in clients.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlayGamesService
{
	static boolean signedIn;
	static Player player;
	/** Achievement ID to {type, total steps}, in definition order. */
	static final Map<String, int[]> definitions = new LinkedHashMap<>();
	/** Player ID to (achievement ID to current steps). */
	static final Map<String, Map<String, Integer>> steps = new HashMap<>();
	/** Leaderboard ID to every score submitted, in order. */
	static final Map<String, List<Long>> scores = new HashMap<>();

	static
	{
		reset();
	}

	private PlayGamesService()
	{
	}

	static void reset()
	{
		signedIn = false;
		player = new Player("g01234567890", "Player One");
		definitions.clear();
		steps.clear();
		scores.clear();
	}

	static Exception notSignedIn()
	{
		return new IllegalStateException("No player is signed in.");
	}

	/** An ID never defined is defined on first use as incremental with 100 steps. */
	static int[] definition(String achievementId)
	{
		return definitions.computeIfAbsent(achievementId, id -> new int[] { Achievement.TYPE_INCREMENTAL, 100 });
	}

	static Map<String, Integer> playerSteps()
	{
		return steps.computeIfAbsent(player.getPlayerId(), id -> new HashMap<>());
	}

	static List<Long> scores(String leaderboardId)
	{
		return scores.computeIfAbsent(leaderboardId, id -> new ArrayList<>());
	}
}
