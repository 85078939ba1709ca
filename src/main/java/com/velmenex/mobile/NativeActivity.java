/*
 * Keeps an ordered list of result listeners. onActivityResult offers each result to them in
 * registration order and stops at the first that returns true, so later listeners never see a
 * claimed result.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Activity that hands each activity result to its listeners until one claims it.
 */
public class NativeActivity extends Activity {
	private final ArrayList<ActivityResultListener> mActivityResultListeners = new ArrayList<ActivityResultListener>();

	public void addActivityResultListener(ActivityResultListener listener) {
		// Adding a listener twice has no effect; contains compares with equals.
		if (!mActivityResultListeners.contains(listener)) {
			mActivityResultListeners.add(listener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Iterates over a copy, so a listener may register others during the callback without a
		// ConcurrentModificationException. Those new listeners first see the next result.
		for (ActivityResultListener listener : new ArrayList<ActivityResultListener>(mActivityResultListeners)) {
			if (listener.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
	}
}
