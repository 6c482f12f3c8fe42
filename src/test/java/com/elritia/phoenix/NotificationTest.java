/*
 * Checks that a push broadcast reaches the app's receiver and becomes a notification. Its text is
 * the push's "message" extra, and tapping it opens PhoenixUnityActivity with the push's "app_data"
 * extra.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends HostTest
{
	private static final String PUSH = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Sends the intent to this app only and runs the main looper. It returns every notification
	 * posted so far, not just those from this push.
	 */
	private static List<Notification> push(Intent intent)
	{
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
		idle();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	// A push shows its message through the running DCCore's DMNotifications
	@Test
	public void pushShowsANotification() throws Exception
	{
		launch();
		finishInitialisation();
		List<Notification> shown = push(new Intent(PUSH).putExtra("message", "Match starts now").putExtra("app_data", "match=7"));
		assertEquals(1, shown.size());
		assertEquals("Match starts now", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent returns the intent wrapped by the notification's tap action.
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("match=7", open.getStringExtra("app_data"));
		assertEquals(PhoenixUnityActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void pushWithoutCoreShowsOneAndWithoutExtrasNone() throws Exception
	{
		Field instance = DCCore.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		// Clearing the DCCore singleton makes the receiver run as it would with no core.
		instance.set(null, null);
		// A push without a message shows nothing. One with a message shows a notification even
		// without a core.
		assertTrue(push(new Intent(PUSH)).isEmpty());
		assertEquals(1, push(new Intent(PUSH).putExtra("message", "Hello")).size());
	}
}
