/*
 * Performs a blocking HTTP GET and returns the body decoded as UTF-8, or null on a non-2xx status
 * or any exception, which h.a logs. One shared instance serves all callers, and the Context passed
 * to a(Context) is ignored. Both timeouts are read from d.g on each call, so a config loaded later
 * applies to later requests.
 */
package com.galvizo.sdk.b;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET of the SDK.
 */
public final class c {
	private static final c sInstance = new c();

	public static c a(Context context) {
		return sInstance;
	}

	/** The body of a 2xx answer, or null. */
	public String a(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(com.galvizo.sdk.api.d.g);
			conn.setReadTimeout(com.galvizo.sdk.api.d.g);
			// Integer division groups the status codes: 204 / 100 = 2 passes, while 304 / 100 = 3
			// returns null.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Ends at end of stream (-1); with a 4096-byte buffer, read blocks rather than
			// returning 0.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			h.a("request failed: " + url + " " + e);
			return null;
		} finally {
			// Disconnects on every path, including the early null return and the catch.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
