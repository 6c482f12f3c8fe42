/*
 * Wraps Play Games sign-in for one activity. setup initialises the SDK and creates the sign-in
 * client, so it must run before onStart or any sign-in call. onStart runs a silent check for
 * existing authentication, and user code can start an interactive sign-in; both paths end in
 * completeSignIn, which on success fetches the current player before telling the listener, and
 * otherwise reports failure at once. A cancellation count kept in shared preferences gates
 * automatic sign-in: once it reaches the maximum, automatic attempts report failure without
 * contacting the service. Sign-out raises the count to that maximum, and a user-initiated sign-in
 * resets it to zero.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

public class GameServicesHelper
{
	//region class members

	public static final int RC_UNUSED = 9002;
	/**
	 * With the default of 1, a single stored cancellation is enough to stop automatic sign-in.
	 */
	static final int DEFAULT_MAX_SIGN_IN_ATTEMPTS = 1;
	private GamesSignInClient mSignInClient = null;
	private Player mPlayer = null;
	/**
	 * True from the start of a sign-in request until completeSignIn runs; signOut also clears it.
	 */
	private boolean mConnecting = false;
	/**
	 * Set only when completeSignIn sees an authenticated result; isSignedIn also requires a
	 * non-null activity.
	 */
	private boolean mAuthenticated = false;
	private Activity mActivity;
	private Context mAppContext;
	private GameHelperListener mListener = null;
	/**
	 * Compared with the stored count, which starts at 0, so a value of 0 makes every automatic
	 * attempt report failure.
	 */
	private int mMaxAutoSignInAttempts = DEFAULT_MAX_SIGN_IN_ATTEMPTS;

	/**
	 * The counter lives in shared preferences under this file name and key, so it survives app
	 * restarts.
	 */
	private final String GAMEHELPER_SHARED_PREFS = "GAMEHELPER_SHARED_PREFS";
	private final String KEY_SIGN_IN_CANCELLATIONS = "KEY_SIGN_IN_CANCELLATIONS";

	//endregion

	//region public methods

	public GameServicesHelper(Activity activity)
	{
		mActivity = activity;
		// The application context is kept only for reading and writing the counter preferences.
		mAppContext = activity.getApplicationContext();
	}

	public void setMaxAutoSignInAttempts(int maxAutoSignInAttempts) { mMaxAutoSignInAttempts = maxAutoSignInAttempts; }

	public void setup(GameHelperListener listener)
	{
		mListener = listener;

		PlayGamesSdk.initialize(mActivity);
		mSignInClient = PlayGames.getGamesSignInClient(mActivity);
	}

	public interface GameHelperListener
	{
		void onSignInSucceeded();
		void onSignInFailed();
	}

	public boolean isSignedIn() { return (mActivity != null) && mAuthenticated; }
	public boolean isSigningIn() { return mConnecting; }
	public GamesSignInClient getClient() { return mSignInClient; }
	public Player getPlayer() { return mPlayer; }

	public void beginUserInitiatedSignIn() // call directly from user click event
	{
		// Clearing the counter first re-enables automatic sign-in on later starts, whatever the
		// outcome of this attempt.
		resetSignInCancellations();
		beginSignInWithIntent();
	}

	public void beginAutomatedSignIn() // may be called 'manually' if auto sign-in fails the first time
	{
		// Example: after signOut with the maximum at 1, the stored count is 1 and 1 >= 1, so the
		// listener hears failure and no request is made.
		if (getSignInCancellations() >= mMaxAutoSignInAttempts)
		{
			notifyListener(false);
		}
		else
		{
			beginSignInWithIntent();
		}
	}

	private void beginAutomatedSignInSilently() // used for automatic sign-in on start
	{
		if (getSignInCancellations() >= mMaxAutoSignInAttempts)
		{
			notifyListener(false);
		}
		else
		{
			mAuthenticated = false;
			mConnecting = true;

			// only checks for an existing authentication, no sign-in request is made
			Task<AuthenticationResult> task = mSignInClient.isAuthenticated();
			// Both sign-in paths share completeSignIn, so the listener sees the same success and
			// failure handling for either.
			task.addOnCompleteListener(this::completeSignIn);
		}
	}

	private void beginSignInWithIntent()
	{
		mAuthenticated = false;
		mConnecting = true;

		Task<AuthenticationResult> signInTask = mSignInClient.signIn();
		signInTask.addOnCompleteListener(this::completeSignIn);
	}

	private void completeSignIn(Task<AuthenticationResult> task)
	{
		mConnecting = false;

		// A task that succeeds with no authenticated account is a failed sign-in.
		boolean signIn = task.isSuccessful() && task.getResult().isAuthenticated();

		if (signIn)
		{
			// This is set before the player lookup, so isSignedIn is already true while getPlayer
			// still returns null.
			mAuthenticated = true;
			// The player lookup is asynchronous, so the listener is notified once it completes and
			// sees the player. getPlayer() stays null if the lookup fails.
			retrievePlayer();
			return;
		}

		// signIn is always false here, so this calls onSignInFailed.
		notifyListener(signIn);
	}

	private void retrievePlayer()
	{
		// Clearing first keeps a player from an earlier session from being reported with this
		// sign-in.
		mPlayer = null;

		Task<Player> getPlayerTask = PlayGames.getPlayersClient(mActivity).getCurrentPlayer();

		getPlayerTask.addOnCompleteListener(task -> {
			if (task.isSuccessful())
			{
				mPlayer = task.getResult();
			}
			// Success is reported even when the lookup failed, in which case getPlayer returns
			// null.
			notifyListener(true);
		});
	}

	public void signOut()
	{
		// When not signed in this does nothing and leaves the counter as it is.
		if (!isSignedIn())
		{
			return;
		}

		// blocks further automatic sign-in until the user signs in again
		forceSignInCancellations();

		mPlayer = null;
		mConnecting = false;
		mAuthenticated = false;
	}

	public void onStart(Activity activity)
	{
		// Storing the activity here makes later sign-in and player calls use the activity that is
		// currently starting.
		mActivity = activity;
		mAppContext = activity.getApplicationContext();

		beginAutomatedSignInSilently();
	}

	private void notifyListener(boolean success)
	{
		// With no listener set, results are dropped.
		if (mListener != null)
		{
			if (success)
				mListener.onSignInSucceeded();
			else
				mListener.onSignInFailed();
		}
	}

	//endregion

	//region private methods

	private int getSignInCancellations()
	{
		SharedPreferences sharedPrefs = mAppContext.getSharedPreferences(GAMEHELPER_SHARED_PREFS, Context.MODE_PRIVATE);
		// A counter that was never written reads as 0.
		return sharedPrefs.getInt(KEY_SIGN_IN_CANCELLATIONS, 0);
	}

	private int incrementSignInCancellations()
	{
		int cancellations = getSignInCancellations();

		SharedPreferences.Editor editor = mAppContext.getSharedPreferences(GAMEHELPER_SHARED_PREFS, Context.MODE_PRIVATE).edit();
		editor.putInt(KEY_SIGN_IN_CANCELLATIONS, cancellations + 1);
		// commit writes synchronously, so the next read sees the new value.
		editor.commit();

		return cancellations + 1;
	}

	private void forceSignInCancellations()
	{
		SharedPreferences.Editor editor = mAppContext.getSharedPreferences(GAMEHELPER_SHARED_PREFS, Context.MODE_PRIVATE).edit();
		// Writing the maximum instead of incrementing reaches the threshold at once; for example,
		// with a maximum of 3 the stored 3 makes the next check 3 >= 3.
		editor.putInt(KEY_SIGN_IN_CANCELLATIONS, mMaxAutoSignInAttempts);
		editor.commit();
	}

	private void resetSignInCancellations()
	{
		SharedPreferences.Editor editor = mAppContext.getSharedPreferences(GAMEHELPER_SHARED_PREFS, Context.MODE_PRIVATE).edit();
		editor.putInt(KEY_SIGN_IN_CANCELLATIONS, 0);
		editor.commit();
	}

	//endregion
}
