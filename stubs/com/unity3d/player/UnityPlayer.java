// Stand-in for the Unity engine's UnityPlayer (the engine is the host, not rebuilt here): a frame
// layout holding the SurfaceView that the engine would draw into.
package com.unity3d.player;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer
{
	private final FrameLayout mFrameLayout;

	public UnityPlayer(Context context)
	{
		mFrameLayout = new FrameLayout(context);
		mFrameLayout.addView(new SurfaceView(context));
	}

	public FrameLayout getFrameLayout()
	{
		return mFrameLayout;
	}
}
