/*
 * Checks that DDDisplayManager sets and clears the frame rate on the engine's SurfaceView, whether
 * the view is a direct child of the content's first view or one level deeper. It also checks that
 * the display's refresh-rate changes are logged until destroy unregisters the listener. Each check
 * counts messages logged under "Phoenix displaymanager".
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

public class DisplayTest extends HostTest
{
	/**
	 * Collects the "Phoenix displaymanager" log messages that contain the given text. Counting
	 * them shows how many times a step happened.
	 */
	private static List<String> log(String text)
	{
		List<String> found = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Phoenix displaymanager"))
		{
			if (item.msg.contains(text))
			{
				found.add(item.msg);
			}
		}
		return found;
	}

	// what the device does when the activity's display switches to another rate
	private void changeRefreshRate(float rate)
	{
		Display display = activity.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
		// Setting the rate alone does not notify listeners. changeDisplay applies a qualifier
		// change so that DisplayManager reports a display change. The orientation is chosen from
		// the rate so that successive calls can differ.
		shadowOf(display).setRefreshRate(rate);
		ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, rate > 100 ? "+port" : "+land");
		idle();
	}

	// The rate reaches the engine's surface; the activity display's rate is followed until
	// the listener is unregistered
	@Test
	public void refreshRateReachesTheSurfaceAndFollowsTheDisplay()
	{
		launch();
		DDDisplayManager displayManager = activity.getDisplayManager();
		assertNotNull(displayManager);

		displayManager.setDisplayRefreshRate(60);
		displayManager.clearDisplayRefreshRate();
		// Setting and clearing each search for the SurfaceView, so two "child" messages are
		// expected.
		assertEquals(2, log("Found SurfaceView as child").size());
		assertEquals(1, log("Successfully set surface framerate.").size());
		assertEquals(1, log("Successfully cleared the surface framerate.").size());
		assertEquals(0, log("Exception").size());

		changeRefreshRate(90f);
		// The listener registered by the activity logs the new rate of 90.
		assertEquals(1, log("changed refresh rate to 90.0").size());

		displayManager.destroy();
		// Calling destroy a second time must not throw.
		displayManager.destroy();
		changeRefreshRate(120f);
		// After destroy no listener remains, so the change to 120 is not logged.
		assertEquals(0, log("changed refresh rate to 120.0").size());
	}

	// the engine's SurfaceView may sit inside a view group; the rate set on it is cleared too
	@Test
	public void refreshRateIsClearedOnAWrappedSurfaceView()
	{
		launch();
		FrameLayout frameLayout = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		View surfaceView = frameLayout.getChildAt(0);
		// Moves the engine's SurfaceView into a new FrameLayout, so it becomes a grandchild of the
		// content's first view.
		frameLayout.removeView(surfaceView);
		FrameLayout wrapper = new FrameLayout(activity);
		wrapper.addView(surfaceView);
		frameLayout.addView(wrapper);

		activity.getDisplayManager().setDisplayRefreshRate(60);
		activity.getDisplayManager().clearDisplayRefreshRate();
		// Both set and clear must search one level deeper, which gives two "grandchild" messages.
		assertEquals(2, log("Found SurfaceView as grandchild").size());
		assertEquals(1, log("Successfully cleared the surface framerate.").size());
		assertEquals(0, log("Exception").size());
	}
}
