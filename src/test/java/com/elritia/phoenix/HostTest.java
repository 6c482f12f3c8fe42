/*
 * Base for the host tests. Before each test it empties NativeSide's call record, resets the
 * billing catalogue and Play Games, and makes Play Services available. After each test it takes
 * any launched activity through to destroy. Subclasses call launch() to start
 * PhoenixUnityActivity, finishInitialisation() to act as the engine once it runs, and idle() to
 * run work posted to the main looper.
 */
package com.elritia.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.PlayGames;

import java.lang.reflect.Method;

import nativehost.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches PhoenixUnityActivity as Android does and plays the engine's part, with the stand-ins
 * reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest
{
	protected ActivityController<PhoenixUnityActivity> controller;
	protected PhoenixUnityActivity activity;

	@Before
	public void resetHost()
	{
		// Clearing the record keeps counts and calls(name).get(0) in each test limited to that
		// test's own calls.
		NativeSide.reset();
		BillingClient.reset();
		PlayGames.reset();
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
	}

	@After
	public void closeActivity()
	{
		// controller stays null in a test that never launched the activity.
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
	}

	protected PhoenixUnityActivity launch()
	{
		// setup() runs create through resume, so the activity is fully started.
		controller = Robolectric.buildActivity(PhoenixUnityActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	// what the engine calls through JNI once it is running
	protected static void finishInitialisation() throws Exception
	{
		Method method = PhoenixUnityActivity.class.getDeclaredMethod("finishInitialisation");
		method.setAccessible(true);
		// The method is static, so it is invoked with no receiver. The idle that follows runs
		// anything it posted.
		method.invoke(null);
		idle();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
