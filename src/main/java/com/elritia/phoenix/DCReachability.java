/*
 * Reports whether the device's active network is connected, for code that must not use the network
 * while it is down.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device's active network is connected.
 */
public class DCReachability
{
	private final Context mContext;

	public DCReachability(Context context)
	{
		mContext = context;
	}

	public boolean isReachable()
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no ConnectivityManager there is no network to ask about.
		NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
		// Both a missing active network and one that is not connected give false.
		return network != null && network.isConnected();
	}
}
