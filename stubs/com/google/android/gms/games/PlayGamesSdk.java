// Stand-in for Play Games Services' PlayGamesSdk (not served; no Play services on these machines).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk
{
	private PlayGamesSdk()
	{
	}

	public static void initialize(Context context)
	{
	}
}
