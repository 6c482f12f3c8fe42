package com.elritia.phoenix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

/**
 * Shows the app's notifications.
 */
public class DMNotifications
{
	// the extra that carries the user data to the launch activity, as the push receiver names it
	private static final String USER_DATA_KEY = "app_data";

	private final Context mContext;

	public DMNotifications(Context context)
	{
		mContext = context;
	}

	/**
	 * Shows message now, titled with the app's label and with its icon. tag names the notification
	 * and its channel, so a later one with the same tag replaces it. Tapping it opens the app's
	 * launch activity with userData under "app_data"; autoCancel removes it once tapped.
	 */
	public void showNotificationNow(String tag, String message, String userData, boolean autoCancel)
	{
		ApplicationInfo appInfo = mContext.getApplicationInfo();
		CharSequence title = mContext.getPackageManager().getApplicationLabel(appInfo);

		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		intent.putExtra(USER_DATA_KEY, userData);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
		{
			manager.createNotificationChannel(new NotificationChannel(tag, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, tag);
		}
		else
		{
			builder = new Notification.Builder(mContext);
		}

		builder.setSmallIcon(appInfo.icon)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(autoCancel);

		manager.notify(tag, 0, builder.build());
	}
}
