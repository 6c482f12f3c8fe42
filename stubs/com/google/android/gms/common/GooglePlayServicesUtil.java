// Stand-in for Play services' GooglePlayServicesUtil (the served one needs Google Play services on the device).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
	private static int sAvailability = ConnectionResult.SUCCESS;

	private GooglePlayServicesUtil()
	{
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		return sAvailability;
	}

	/** Test call: the code that isGooglePlayServicesAvailable answers from now on. */
	public static void setAvailability(int connectionResult)
	{
		sAvailability = connectionResult;
	}

	public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode)
	{
		activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
			.setTitle("Google Play services")
			.setMessage("Google Play services is unavailable (code " + errorCode + ").")
			.setPositiveButton(android.R.string.ok, null)
			.show());
		return true;
	}
}
