/*
 * Checks DMSocialServicesGoogle and DTSocialScoresGoogle against Play Games. It covers sign-in and
 * sign-out, scoring disabled without an app ID or Play Services, and achievement progress sent as
 * steps and read back as percentages. It also checks per-player local storage of progress and best
 * scores, synced on sign-in, and leaderboard submission, UI and table. Each test starts with two
 * achievements defined, the activity launched and initialised, and the services taken from the
 * running DCCore.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.PlayGames;

import java.util.Arrays;

import nativehost.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class SocialTest extends HostTest
{
	private DMSocialServicesGoogle social;
	private DTSocialScoresGoogle scores;

	@Before
	public void startSocialServices() throws Exception
	{
		// The last argument is the step count, as the later progress checks bear out: 50% of
		// ach_seven gives 3 steps, and 50% of ach_ten gives 5.
		PlayGames.defineAchievement("ach_seven", 1, 7);
		PlayGames.defineAchievement("ach_ten", 1, 10);
		launch();
		finishInitialisation();
		social = DCCore.getInstance().getDMSocialServices();
		scores = social.getDTSocialScores();
	}

	private void signIn(boolean userInitiated)
	{
		social.scoringSignIn(userInitiated);
		idle();
	}

	// The silent sign-in at start finds no player; a user sign-in is told to the engine once
	@Test
	public void signInReachesTheEngineOnTheNextUpdate()
	{
		assertTrue(social.isScoringSupported());
		assertFalse(social.isScoringSignedIn());
		social.update(activity);
		// The update before any sign-in sends nothing to the engine.
		assertEquals(0, NativeSide.calls("nativeScoringSignedIn").size());

		signIn(true);
		assertTrue(social.isScoringSignedIn());
		assertFalse(social.isScoringSigningIn());
		assertEquals("Player One", social.getScoringCurentPlayerDisplayName());
		assertEquals("g01234567890", social.getScoringLastPlayerID());
		social.update(activity);
		social.update(activity);
		// Two updates after one sign-in still give a single native call.
		assertEquals(1, NativeSide.calls("nativeScoringSignedIn").size());
	}

	@Test
	public void signOutBlocksAutomaticSignInUntilTheUserSignsIn()
	{
		signIn(true);
		social.scoringSignOut();
		assertFalse(social.isScoringSignedIn());
		// After a sign-out, a sign-in that is not user-initiated does nothing. A lifecycle
		// restart, which would sign in automatically, does not sign in either.
		signIn(false);
		controller.pause().stop().start().resume();
		idle();
		assertFalse(social.isScoringSignedIn());
		signIn(true);
		assertTrue(social.isScoringSignedIn());
	}

	@Test
	public void missingAppIdOrPlayServicesDisablesScoring() throws Exception
	{
		// This is the meta-data bundle that the app ID is read from. The key is put back so the
		// rest of the test still has an app ID.
		Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		metaData.remove("com.google.android.gms.games.APP_ID");
		assertFalse(new DMSocialServicesGoogle().isScoringSupported());
		metaData.putString("com.google.android.gms.games.APP_ID", "placeholder-app-id");

		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		social.resume(activity);
		social.resume(activity);
		idle();
		// Resuming twice while Play Services is missing shows a dialog and turns scoring off. Only
		// one error report naming SERVICE_MISSING is logged under "Phoenix".
		assertFalse(social.isScoringSupported());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		long reports = ShadowLog.getLogsForTag("Phoenix").stream().filter(item -> item.msg.contains("SERVICE_MISSING")).count();
		assertEquals(1, reports);
	}

	// Progress is sent as steps and read back as a percentage; completing unlocks
	@Test
	public void achievementProgressReachesTheService()
	{
		signIn(true);
		scores.setAchievementProgress("ach_seven", 50);
		idle();
		assertEquals(3, PlayGames.getCurrentSteps("ach_seven"));
		// 50% of 7 steps is 3.5, which is sent as 3 steps. 3 of 7 reads back as 42.857%, returned
		// as 42.
		assertEquals(42, scores.getAchievementProgress("ach_seven"));

		scores.completeAchievement("ach_done");
		idle();
		assertTrue(PlayGames.isUnlocked("ach_done"));
	}

	// Local progress made while signed out survives a restart and is pushed on sign-in; another
	// player starts with none, and each player gets their own back
	@Test
	public void localProgressIsKeptPerPlayerAndSynced()
	{
		scores.completeAchievement("ach_seven");
		scores.setAchievementProgress("ach_ten", 50);
		scores.submitLeaderboardScore("board", 500);
		// A new services object stands for a restart. The best score of 500 made while signed out
		// is read back from local storage.
		social = new DMSocialServicesGoogle();
		scores = social.getDTSocialScores();
		assertEquals(500, scores.getLeaderboardScore("board"));

		signIn(true);
		assertTrue(PlayGames.isUnlocked("ach_seven"));
		// Sign-in pushes the stored progress: ach_seven is unlocked, and 50% of ach_ten's 10 steps
		// gives 5.
		assertEquals(5, PlayGames.getCurrentSteps("ach_ten"));
		scores.setAchievementProgress("ach_ten", 70);
		idle();
		assertEquals(7, PlayGames.getCurrentSteps("ach_ten"));
		scores.submitLeaderboardScore("board", 800);

		PlayGames.switchPlayer("g98765", "Player Two");
		signIn(true);
		assertEquals("g98765", social.getScoringLastPlayerID());
		assertEquals(0, scores.getLeaderboardScore("board"));
		// Another player starts with no score and no steps.
		assertEquals(0, PlayGames.getCurrentSteps("ach_ten"));

		PlayGames.switchPlayer("g01234567890", "Player One");
		signIn(true);
		// Signing the first player in again brings back their best score of 800.
		assertEquals(800, scores.getLeaderboardScore("board"));
	}

	// The best score is kept locally across a restart, every score is sent, the table and UI
	@Test
	public void leaderboardScoresAreKeptSentAndShown()
	{
		signIn(true);
		scores.submitLeaderboardScore("board", 500);
		scores.submitLeaderboardScore("board", 300);
		idle();
		// Every submitted score is sent, including the lower 300.
		assertEquals(Arrays.asList(500L, 300L), PlayGames.getSubmittedScores("board"));
		// A fresh scores object reads the best score, 500, from local storage.
		assertEquals(500, new DTSocialScoresGoogle(social).getLeaderboardScore("board"));

		scores.showLeaderboard("board");
		idle();
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		// The leaderboard UI is started for a result with request code 9002, and the board ID is
		// passed as an extra.
		assertEquals(9002, shown.requestCode);
		assertEquals("board", shown.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

		scores.getLeaderboardTable("board", 10, 0, 0);
		// The table callback's first argument, the row count, matches the 10 rows asked for.
		assertEquals(10, NativeSide.calls("nativeLeaderboardTableCallback").get(0)[0]);
	}
}
