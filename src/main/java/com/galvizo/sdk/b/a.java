package com.galvizo.sdk.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class a {
	/** Whether the active network is connected and of the ConnectivityManager type (1 Wi-Fi, 0 mobile). */
	public static boolean a(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager or no active network counts as not connected.
		return info != null && info.isConnected() && info.getType() == type;
	}
}
