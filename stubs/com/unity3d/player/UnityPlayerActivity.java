// Stand-in for the Unity engine's UnityPlayerActivity (the engine is the host, not rebuilt here):
// an Activity whose content view is the player's frame layout.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer.getFrameLayout());
	}
}
