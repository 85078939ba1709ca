/*
 * Extends NativeActivity with an AndroidVideoPlayer made in onCreate and an ExtensionManager, and
 * forwards each lifecycle step to the player.
 */
package com.velmenex.mobile;

import android.os.Bundle;

/**
 * The app's start: holds its video player and its extension manager.
 */
public class MainActivity extends NativeActivity {
	private VideoPlayer mPlayer;
	private final ExtensionManager mExtensionManager = new ExtensionManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made after super.onCreate, so getPlayer returns null until onCreate has run.
		mPlayer = new AndroidVideoPlayer(this);
	}

	public VideoPlayer getPlayer() {
		return mPlayer;
	}

	public ExtensionManager getExtensionManager() {
		return mExtensionManager;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPlayer.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPlayer.onResume();
	}

	@Override
	protected void onPause() {
		// The teardown steps notify the player before the superclass call, mirroring onStart and
		// onResume, which notify it after super.
		mPlayer.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mPlayer.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mPlayer.onDestroy();
		super.onDestroy();
	}
}
