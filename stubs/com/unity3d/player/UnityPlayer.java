// Stand-in for the Unity engine's UnityPlayer (the engine is the host, not rebuilt here): a frame
// layout holding the SurfaceView that the engine would draw into. The engine's view holds the
// surface it draws on; Robolectric's holder answers getSurface() with null, so this view's holder
// hands out a Surface of its own, made on a SurfaceTexture, and passes every other call on.
package com.unity3d.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;

public class UnityPlayer
{
	private final FrameLayout mFrameLayout;

	public UnityPlayer(Context context)
	{
		mFrameLayout = new FrameLayout(context);
		final Surface surface = new Surface(new SurfaceTexture(0));
		mFrameLayout.addView(new SurfaceView(context)
		{
			@Override
			public SurfaceHolder getHolder()
			{
				final SurfaceHolder holder = super.getHolder();
				return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
						(proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
			}
		});
	}

	public FrameLayout getFrameLayout()
	{
		return mFrameLayout;
	}
}
