/*
 * Reports whether an active network exists and is connected, and returns false when there is no
 * ConnectivityManager or no active network.
 */
package com.galvizo.sdk.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class g {
	/** Whether a network is connected. */
	public static boolean g(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
