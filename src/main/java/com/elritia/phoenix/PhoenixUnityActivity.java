/*
 * Unity player activity that forwards its lifecycle, result, permission, saved-state and
 * new-intent callbacks to the DCCore singleton, but only once sInitialised is true. onCreate runs
 * a loader through reflection, creates the core and, on API 30 and above, a display manager on
 * Unity's frame layout. Until finishInitialisation runs on the UI thread, start and resume are
 * only recorded in sStarted and sActive; it then replays them, so the core sees each one. All of
 * this state is static and shared across activity instances.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class PhoenixUnityActivity extends UnityPlayerActivity
{
	/**
	 * Set in onCreate; finishInitialisation uses it to reach the UI thread and passes it to start
	 * and resume.
	 */
	private static Activity sActivity;
	/**
	 * sStarted and sActive are updated even before initialisation so the current lifecycle
	 * position can be replayed later.
	 */
	private static boolean sStarted = false;
	private static boolean sActive = false;
	/**
	 * Gates every forward to DCCore; onDestroy clears it, so a new activity waits for the next
	 * finishInitialisation.
	 */
	private static boolean sInitialised = false;

	// only created on API 30 and above
	private DDDisplayManager mDisplayManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sActivity = this;

		// The loader runs before the core is created; its failures are only printed and creation
		// is still attempted.
		loadClasses();

		try
		{
			DCCore.createInstance(this, savedInstanceState);
		}
		catch (Exception e)
		{
			Log.e("Phoenix", "Failed to create DCCore: "+e.getMessage());
			e.printStackTrace();
			// After a failed creation no display manager is made, and sInitialised stays false, so
			// no callbacks are forwarded.
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			mDisplayManager = new DDDisplayManager(this, mUnityPlayer.getFrameLayout());
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (sInitialised)
		{
			DCCore.getInstance().start(this);
		}
		sStarted = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (sInitialised)
		{
			DCCore.getInstance().stop(this);
		}
		sStarted = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (sInitialised)
		{
			DCCore.getInstance().pause(this);
		}
		sActive = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (sInitialised)
		{
			DCCore.getInstance().resume(this);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			if (mDisplayManager != null)
			{
				mDisplayManager.onResume();
			}
		}
		sActive = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (sInitialised)
		{
			DCCore.getInstance().destroy(this);
			// Resetting here keeps a re-created activity from forwarding to the core before
			// initialisation finishes again.
			sInitialised = false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			if (mDisplayManager != null)
			{
				mDisplayManager.destroy();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (sInitialised)
		{
			DCCore.getInstance().activityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (sInitialised)
		{
			DCCore.getInstance().permissionResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (sInitialised)
		{
			DCCore.getInstance().saveInstanceState(outState);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (sInitialised)
		{
			DCCore.getInstance().newIntent(this, intent);
		}
	}

	public DDDisplayManager getDisplayManager()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			return mDisplayManager;
		}
		// Below API 30 this always returns null.
		return null;
	}

	//
	// PRIVATE INTERNAL
	//

	// Looks up PhoenixLoader by name and calls its doLoad() method
	private static void loadClasses()
	{
		try
		{
			Class<?> loaderClass = Class.forName("com.elritia.phoenix.PhoenixLoader");
			Method method = loaderClass.getMethod("doLoad");
			// A null receiver means doLoad must be static; any exception, such as a missing class,
			// is printed and swallowed.
			method.invoke(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Completes DCCore setup on the UI thread and replays any pending start/resume
	private static void finishInitialisation()
	{
		// Running on the UI thread serialises this with the lifecycle callbacks that read and set
		// the same flags; sActivity must already be set by onCreate.
		sActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The check makes repeated calls harmless once initialisation has finished.
					if (!sInitialised)
					{
						DCCore.getInstance().finishInitialisation();

						// Start is replayed before resume, in the order the activity went through
						// them.
						if (sStarted)
						{
							DCCore.getInstance().start(sActivity);
						}
						if (sActive)
						{
							DCCore.getInstance().resume(sActivity);
						}
						sInitialised = true;
					}
				}
			});
	}
}
