/*
 * Thin wrappers over a named private SharedPreferences file, with string and long getters and
 * setters keyed by file name and key.
 */
package com.galvizo.sdk.b;

import android.content.Context;

/**
 * SharedPreferences of the SDK.
 */
public final class l {
	public static String a(Context context, String name, String key) {
		// A missing key reads as an empty string, not null.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
	}

	public static long b(Context context, String name, String key) {
		// A missing key reads as 0.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(key, 0L);
	}

	public static void a(Context context, String name, String key, String value) {
		// apply() writes to disk in the background, but a read made right after already sees the
		// new value in memory.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static void a(Context context, String name, String key, long value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
	}
}
