/*
 * Checks how DCCore is wired through PhoenixUnityActivity. Lifecycle events and new intents that
 * arrive before finishInitialisation are held, and they take effect once it has run. A second
 * finishInitialisation leaves the existing parts in place. The expansion-file permission result
 * travels from onRequestPermissionsResult to ExpansionFileHelper. A store marked unreachable comes
 * back once a network is active.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.android.billingclient.api.BillingClient;

import com.google.android.gms.games.PlayGames;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class CoreTest extends HostTest
{
	// Events before finishInitialisation are held and replayed, later ones forwarded
	@Test
	public void startHoldsLifecycleUntilInitialisedThenForwards() throws Exception
	{
		// Signing in on the Play Games client first means the automatic sign-in on start finds a
		// player later in this test.
		PlayGames.getGamesSignInClient(null).signIn();
		// create() alone stops before start and resume, so the events that follow arrive while the
		// engine is not yet initialised.
		controller = Robolectric.buildActivity(PhoenixUnityActivity.class).create();
		activity = controller.get();
		DCCore core = DCCore.getInstance();
		assertSame(activity, core.getActivity());
		assertNotNull(activity.getDisplayManager());

		controller.newIntent(new Intent("held"));
		assertNull(core.getDMSocialServices());
		// An intent delivered before initialisation has not yet been applied to the activity.
		assertFalse("held".equals(activity.getIntent().getAction()));

		finishInitialisation();
		DMSocialServicesGoogle social = core.getDMSocialServices();
		assertNotNull(core.getDMNotifications());
		assertFalse(social.isScoringSignedIn());

		controller.start().resume();
		idle();
		// Start and resume trigger the automatic sign-in, and idle lets its posted result arrive.
		assertTrue(social.isScoringSignedIn());
		controller.newIntent(new Intent("forwarded"));
		assertEquals("forwarded", activity.getIntent().getAction());

		finishInitialisation();
		// The activity must not run DCCore.finishInitialisation again, because that method builds
		// new notification and social-service objects each time it runs.
		assertSame(social, core.getDMSocialServices());
	}

	// The permission request, its result routed through the activity, and a readable main OBB
	@Test
	public void expansionFileCheckRequestsPermissionThenFindsTheFile() throws Exception
	{
		launch();
		finishInitialisation();
		String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		int denied = PackageManager.PERMISSION_DENIED;
		int code = ExpansionFileHelper.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE;

		assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());
		assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// While the request is outstanding, update keeps reporting that permission is being
		// requested.
		assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());

		// the first denial still allows the rationale; a later denial does not
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		// The request code matches GOOGLE_REQUEST_READ_EXTERNAL_STORAGE, so
		// DCCore.permissionResult passes this result to ExpansionFileHelper.
		activity.onRequestPermissionsResult(code, new String[] { permission }, new int[] { denied });
		assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());
		idle();
		// After the first denial the rationale dialog appears once the main looper runs.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		activity.onRequestPermissionsResult(code, new String[] { permission }, new int[] { denied });
		// A denial after the rationale has been shown ends in ACCESS_NOT_PERMITTED.
		assertEquals(ExpansionFileHelper.ACCESS_NOT_PERMITTED, ExpansionFileHelper.update());

		String pkg = activity.getPackageName();
		// The file is named in the main.<n>.<package>.obb form under the package's own OBB folder
		// on external storage.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
		obb.getParentFile().mkdirs();
		obb.createNewFile();
		assertEquals(ExpansionFileHelper.ACCESS_PERMITTED_FOUND, ExpansionFileHelper.update());
	}

	// The store marked unreachable comes back on update() once DCReachability sees a network
	@Test
	public void storeBecomesReachableAgainWhenTheNetworkIsUp()
	{
		launch();
		BillingClient.addToCatalogue("gems", "$1.99", "USD", 1990000);
		DDStoreGoogle store = StoreTest.readyStore("gems");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();

		store.setStoreReachable(false);
		shadowOf(cm).setActiveNetworkInfo(null);
		store.update();
		// With the store unreachable and no active network, update leaves it unreachable and buy
		// returns 3.
		assertEquals(3, store.buy("gems", false));

		shadowOf(cm).setActiveNetworkInfo(network);
		store.update();
		// Once a connected network is active again, update marks the store reachable and buy
		// returns 0.
		assertEquals(0, store.buy("gems", false));
	}
}
