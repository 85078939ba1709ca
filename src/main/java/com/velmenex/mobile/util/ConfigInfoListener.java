package com.velmenex.mobile.util;

/**
 * Reached on the main thread, since HttpListener.onResponse is delivered there.
 */
public interface ConfigInfoListener {
	/** The response body, or null when the request failed. */
	public void onGotConfigInfo(String info);
}
