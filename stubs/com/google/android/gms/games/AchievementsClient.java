// Stand-in for Play Games Services' AchievementsClient (not served; no Play services on these machines).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unknown achievement IDs are defined on first use as incremental with 100 steps, where the real
 * service fails; increments also apply to standard achievements.
 */
public class AchievementsClient
{
	AchievementsClient()
	{
	}

	public Task<Intent> getAchievementsIntent()
	{
		if (!PlayGamesService.signedIn)
		{
			return Tasks.forException(PlayGamesService.notSignedIn());
		}
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
	}

	public Task<Void> unlockImmediate(String id)
	{
		if (!PlayGamesService.signedIn)
		{
			return Tasks.forException(PlayGamesService.notSignedIn());
		}
		PlayGamesService.playerSteps().put(id, PlayGamesService.definition(id)[1]);
		return Tasks.forResult(null);
	}

	/** Answers true when these steps unlocked the achievement. */
	public Task<Boolean> incrementImmediate(String id, int numSteps)
	{
		if (!PlayGamesService.signedIn)
		{
			return Tasks.forException(PlayGamesService.notSignedIn());
		}
		int totalSteps = PlayGamesService.definition(id)[1];
		Map<String, Integer> steps = PlayGamesService.playerSteps();
		int before = steps.getOrDefault(id, 0);
		int after = Math.min(before + numSteps, totalSteps);
		steps.put(id, after);
		return Tasks.forResult(before < totalSteps && after >= totalSteps);
	}

	/**
	 * forceReload is ignored.
	 */
	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
	{
		if (!PlayGamesService.signedIn)
		{
			return Tasks.forException(PlayGamesService.notSignedIn());
		}
		Map<String, Integer> steps = PlayGamesService.playerSteps();
		List<Achievement> achievements = new ArrayList<>();
		for (Map.Entry<String, int[]> definition : PlayGamesService.definitions.entrySet())
		{
			String id = definition.getKey();
			achievements.add(new Achievement(id, definition.getValue()[0], steps.getOrDefault(id, 0), definition.getValue()[1]));
		}
		return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
	}
}
