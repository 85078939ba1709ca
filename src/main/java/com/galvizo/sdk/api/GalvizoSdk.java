package com.galvizo.sdk.api;

import android.content.Context;

import com.galvizo.sdk.b.c;
import com.galvizo.sdk.b.h;
import com.galvizo.sdk.b.k;

/**
 * Entry of the tracking SDK: loads its config and pings exposure and click URLs.
 */
public class GalvizoSdk {
	private static Context sContext;

	public static void setLogState(boolean state) {
		h.a = state;
	}

	/** Loads the config (from configUrl when stale) off the main thread. */
	public static void init(final Context context, final String configUrl) {
		// The application context is kept, so the static field never holds an activity.
		sContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				k.a(sContext, configUrl);
			}
		}).start();
	}

	public static void onExpose(String url) {
		request(url);
	}

	public static void onClick(String url) {
		request(url);
	}

	private static void request(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only whether a body came back is logged; the ping has no other result.
				h.a("request " + url + " => " + (c.a(sContext).a(url) != null));
			}
		}).start();
	}
}
