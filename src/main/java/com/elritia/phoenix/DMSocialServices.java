package com.elritia.phoenix;

import android.app.Activity;

/**
 * Base of the social services. DCCore passes the lifecycle calls on; the engine calls update()
 * every frame.
 */
public abstract class DMSocialServices
{
	public void resume(Activity activity)
	{
	}

	public void start(Activity activity)
	{
	}

	public void stop(Activity activity)
	{
	}

	public void update(Activity activity)
	{
	}

	protected native void nativeScoringSignedIn();
}
