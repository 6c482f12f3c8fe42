// Stand-in for Play Games Services' GamesSignInClient (not served; no Play services on these machines).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient
{
	GamesSignInClient()
	{
	}

	/** Tells whether a player is signed in; makes no sign-in. */
	public Task<AuthenticationResult> isAuthenticated()
	{
		return Tasks.forResult(new AuthenticationResult(PlayGamesService.signedIn));
	}

	public Task<AuthenticationResult> signIn()
	{
		PlayGamesService.signedIn = true;
		return Tasks.forResult(new AuthenticationResult(true));
	}
}
