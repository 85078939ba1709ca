package com.velmenex.mobile;

import android.content.Intent;

/**
 * Receives the activity results of a NativeActivity; returns true to claim a result.
 */
public interface ActivityResultListener {
	/**
	 * Returning true stops NativeActivity from offering the result to later listeners.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent);
}
