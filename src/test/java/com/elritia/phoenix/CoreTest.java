package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.games.PlayGames;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CoreTest extends HostTest
{
	// J1: events before finishInitialisation are held and replayed, later ones forwarded
	@Test
	public void startHoldsLifecycleUntilInitialisedThenForwards() throws Exception
	{
		PlayGames.getGamesSignInClient(null).signIn();
		controller = Robolectric.buildActivity(PhoenixUnityActivity.class).create();
		activity = controller.get();
		DCCore core = DCCore.getInstance();
		assertSame(activity, core.getActivity());
		assertNotNull(activity.getDisplayManager());

		controller.newIntent(new Intent("held"));
		assertNull(core.getDMSocialServices());
		assertFalse("held".equals(activity.getIntent().getAction()));

		finishInitialisation();
		DMSocialServicesGoogle social = core.getDMSocialServices();
		assertNotNull(core.getDMNotifications());
		assertFalse(social.isScoringSignedIn());

		controller.start().resume();
		idle();
		assertTrue(social.isScoringSignedIn());
		controller.newIntent(new Intent("forwarded"));
		assertEquals("forwarded", activity.getIntent().getAction());

		finishInitialisation();
		assertSame(social, core.getDMSocialServices());
	}
}
