// Stand-in for Play Games Services' PlayersClient (not served; no Play services on these machines).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient
{
	PlayersClient()
	{
	}

	public Task<Player> getCurrentPlayer()
	{
		if (!PlayGamesService.signedIn)
		{
			return Tasks.forException(PlayGamesService.notSignedIn());
		}
		return Tasks.forResult(PlayGamesService.player);
	}
}
