package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The core of the Java layer. PhoenixUnityActivity creates it and hands it every lifecycle call;
 * it holds the activity and the parts it owns, and passes each call on to the parts that act on it.
 */
public class DCCore
{
	private static final String SHARED_PREFS_NAME = "DCCore";

	// singleton instance
	private static DCCore s_instance = null;

	private final Activity mActivity;
	private final DCReachability mDCReachability;
	private DMNotifications mDMNotifications = null;
	private DMSocialServicesGoogle mDMSocialServices = null;

	// access singleton
	public static DCCore getInstance() { return s_instance; }

	public static DCCore createInstance(Activity activity, Bundle savedInstanceState)
	{
		// Each activity creation replaces the singleton; finishInitialisation must run again.
		s_instance = new DCCore(activity);
		return s_instance;
	}

	private DCCore(Activity activity)
	{
		mActivity = activity;
		mDCReachability = new DCReachability(activity.getApplicationContext());
	}

	// Creates the parts that need the engine to be running
	public void finishInitialisation()
	{
		mDMNotifications = new DMNotifications(mActivity);
		mDMSocialServices = new DMSocialServicesGoogle();
	}

	public void start(Activity activity)
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.start(activity);
		}
	}

	public void stop(Activity activity)
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.stop(activity);
		}
	}

	public void pause(Activity activity)
	{
	}

	public void resume(Activity activity)
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.resume(activity);
		}
		if (DDStoreGoogle.getInstance() != null)
		{
			DDStoreGoogle.getInstance().resume();
		}
	}

	public void destroy(Activity activity)
	{
	}

	public void activityResult(int requestCode, int resultCode, Intent intent)
	{
	}

	public void permissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == ExpansionFileHelper.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE)
		{
			ExpansionFileHelper.permissionResult(permissions, grantResults);
		}
	}

	public void saveInstanceState(Bundle outState)
	{
	}

	public void newIntent(Activity activity, Intent intent)
	{
		activity.setIntent(intent);
	}

	public Activity getActivity() { return mActivity; }
	public Application getApplication() { return mActivity.getApplication(); }
	public DCReachability getDCReachability() { return mDCReachability; }
	public DMNotifications getDMNotifications() { return mDMNotifications; }
	public DMSocialServicesGoogle getDMSocialServices() { return mDMSocialServices; }

	public SharedPreferences getSharedPreferences()
	{
		return getApplication().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The application's manifest meta-data, or null when there is none.
	 */
	public Bundle getMetadataBundle()
	{
		try
		{
			return getApplication().getPackageManager().getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public void sendErrorReport(String errorCode, String errorMessage)
	{
		Log.e("Phoenix", "Error report: " + errorCode + ": " + errorMessage);
	}

	// Posts the runnable to the main (UI) thread's queue; it runs after the caller returns
	public static void runOnUiThread(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
