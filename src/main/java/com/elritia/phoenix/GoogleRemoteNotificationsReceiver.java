/*
 * Turns an incoming broadcast into a notification that is shown at once. It reads a message string
 * and an app-data string from the intent extras. These go to the notifications object held by
 * DCCore, or to a new one built from the broadcast context when none exists.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GoogleRemoteNotificationsReceiver extends BroadcastReceiver
{

	private static final String MESSAGE_KEY = "message";
	private static final String USER_DATA_KEY = "app_data";
	private static final String DATA_KEY = "data";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast with no intent or no extras is ignored and shows nothing.
		if (intent == null)
		{
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			return;
		}
		String message = bundle.getString(MESSAGE_KEY);
		// A missing key yields null, which is passed on unchanged.
		String userData = bundle.getString(USER_DATA_KEY);

		// Get the DMNotifications object if it exists
		DCCore core = DCCore.getInstance();
		// The null check on the core lets this run even when no DCCore instance has been created.
		DMNotifications dm = core != null ? core.getDMNotifications() : null;

		// Create the DMNotifications object if it didn't already exist
		if (dm == null)
		{
			dm = new DMNotifications(context);
		}
		dm.showNotificationNow("gcm_remote_notification", message, userData, true);
	}
}
