/*
 * Writes debug messages to the platform log only while flag a is true.
 */
package com.galvizo.sdk.b;

import android.util.Log;

public final class h {

	public static boolean a = false;

	public static void a(String msg) {
		if (a) {
			Log.d("Galvizo SDK ", msg);
		}
	}
}
