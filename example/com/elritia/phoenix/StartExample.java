/*
 * Drives the Java layer through one Robolectric run as the engine would. It launches
 * PhoenixUnityActivity and calls its private static finishInitialisation by reflection. It then
 * exercises the store, Play Games scoring, the display refresh rate, the expansion-file check and
 * a push broadcast, printing each result. Work posted to the main thread only shows its effect
 * after idle() runs the main looper, so each asynchronous step is followed by idle() or tick().
 * main runs the single @Test method through JUnitCore and exits with the run's outcome.
 */
package com.elritia.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Method;

import nativehost.NativeSide;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (here Robolectric) launches PhoenixUnityActivity, then this plays the engine's
 * part as the game does through JNI, and prints what the program computed and every call that
 * reached the engine's native side (the stand-in in stubs/nativehost). Not a test.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	public static void main(String[] args)
	{
		// runClasses honours @RunWith, so run() executes inside the Robolectric Android
		// environment rather than as a plain method call.
		Result result = JUnitCore.runClasses(StartExample.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		// The exit status is 0 only when the run had no failures and 1 otherwise, so a calling
		// script can tell the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Runs every task queued on the main looper so far, such as those posted through
	 * DCCore.runOnUiThread, before the next line reads their results.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each of the five rounds lets update() advance the store and then lets any callbacks it
	 * posted run.
	 */
	private static void tick(DDStoreGoogle store)
	{
		for (int i = 0; i < 5; i++)
		{
			store.update();
			idle();
		}
	}

	@Test
	public void run() throws Exception
	{
		// setup() takes the activity through create, start and resume, as Android does at launch.
		PhoenixUnityActivity activity = Robolectric.buildActivity(PhoenixUnityActivity.class).setup().get();
		Method finishInitialisation = PhoenixUnityActivity.class.getDeclaredMethod("finishInitialisation");
		finishInitialisation.setAccessible(true);
		// The null receiver works only because finishInitialisation is static.
		finishInitialisation.invoke(null);
		idle();
		System.out.println("started: DCCore " + (DCCore.getInstance() != null) + ", social services " + (DCCore.getInstance().getDMSocialServices() != null));

		// the store console lists two products; the engine sets up three
		BillingClient.addToCatalogue("coins_small", "$0.99", "USD", 990000);
		BillingClient.addToCatalogue("coins_large", "$4.99", "USD", 4990000);
		DDStoreGoogle store = DDStoreGoogle.createInstance();
		// coins_retired is not in the catalogue, so its price comes back null and it is marked
		// invalid, as StoreTest checks for an unlisted product.
		store.setupProducts(1, new String[] { "coins_small", "coins_large", "coins_retired" });
		tick(store);
		for (String id : new String[] { "coins_small", "coins_large", "coins_retired" })
		{
			System.out.println("price " + id + ": " + store.getProductPrice(id) + " " + store.getProductPriceCurrencyName(id) + " " + store.getProductPriceCurrencyValue(id));
		}
		// 990000 USD micros are 0.99 dollars, which is 99 cents. getPrice formats 2.5 in the
		// store's currency.
		System.out.println("getPrice(2.5): " + store.getPrice(2.5) + ", 990000 USD micros in cents: " + DDStore.convertMicrosToLeastSignificant("USD", 990000));
		// No next purchase state is set, so the billing flow ends in its default outcome. The
		// return value is only the code for starting the flow.
		System.out.println("buy coins_small: " + store.buy("coins_small", false));
		tick(store);
		System.out.println("restore: " + store.restore());
		tick(store);
		// The first recorded restore completion carries the Base64 receipt as its first argument.
		// get(0) throws if no restore has reached the native side by now.
		String receipt = (String) NativeSide.calls("nativeRestoreSuccessfullyCompleted").get(0)[0];
		System.out.println("restore receipt: " + new String(Base64.decode(receipt, Base64.DEFAULT)));

		DMSocialServicesGoogle social = DCCore.getInstance().getDMSocialServices();
		// Passing true makes this a user sign-in. The idle that follows lets its result arrive.
		social.scoringSignIn(true);
		idle();
		// The engine's per-frame update is what reports a new sign-in to the native side.
		social.update(activity);
		System.out.println("Play Games: signed in " + social.isScoringSignedIn() + " as " + social.getScoringCurentPlayerDisplayName() + " (" + social.getScoringCurrentPlayerID() + ")");
		DTSocialScoresGoogle scores = social.getDTSocialScores();
		scores.setAchievementProgress("ach_first_win", 50);
		scores.submitLeaderboardScore("lb_points", 1200);
		idle();
		System.out.println("achievement ach_first_win: " + scores.getAchievementProgress("ach_first_win") + "%, best lb_points: " + scores.getLeaderboardScore("lb_points"));

		activity.getDisplayManager().setDisplayRefreshRate(60);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Phoenix displaymanager"))
		{
			// Only the first line of each log message is printed, because a message can span
			// several lines.
			System.out.println("display: " + item.msg.split("\n")[0]);
		}

		System.out.println("expansion file check: " + ExpansionFileHelper.update() + " (2 = permission requested)");

		// setPackage makes the broadcast explicit to this app, so the app's own receiver gets the
		// push and shows it as a notification.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
				.putExtra("message", "Your match starts now").putExtra("app_data", "match=1"));
		idle();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
		{
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		System.out.println("calls that reached the native side:");
		// Every native call recorded during the run is printed, in the order NativeSide returns
		// them.
		for (NativeSide.Call call : NativeSide.calls())
		{
			System.out.println("  " + call);
		}
	}
}
