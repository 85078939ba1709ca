/*
 * Describes a player for the host app: capability bits from getFeatures, a State,
 * open/play/pause/stop/seek/close controls, a Listener for load, start, play, buffer and error
 * events, and lifecycle hooks that MainActivity forwards.
 */
package com.velmenex.mobile;

/**
 * A video player as MainActivity.getPlayer() returns it.
 */
public interface VideoPlayer {
	/**
	 * Each feature is a distinct power of two, so getFeatures ORs them together. A player that can
	 * play, pause and seek reports 1 | 2 | 8 = 11, and (features & Features.SEEK) != 0 tests for
	 * one feature.
	 */
	public static final class Features {
		public static final int PLAY = 1;
		public static final int PAUSE = 2;
		public static final int STOP = 4;
		public static final int SEEK = 8;
		public static final int BUFFER = 16;
		public static final int SCALE = 32;
	}

	public enum State {
		STOPPED, LOADING, PLAYING, PAUSED, ERROR
	}

	public interface Listener {
		public void onLoad(VideoPlayer player);

		public void onStart(VideoPlayer player);

		public void onPlay(VideoPlayer player);

		public void onBuffer(VideoPlayer player);

		public void onError(VideoPlayer player, String error);
	}

	public boolean isAvailable();

	public String getName();

	public int getFeatures();

	/** Opens a path, file://, file:///android_asset/ or http URL and plays it once loaded. */
	public boolean open(String alias);

	public boolean play();

	public boolean pause();

	public boolean stop();

	/** Seeks to the time in seconds. */
	public boolean seekTo(double time);

	public boolean close();

	public double getPosition();

	public double getDuration();

	public State getState();

	public int getScalingMode();

	public boolean setScalingMode(int mode);

	public void setListener(Listener listener);

	public void onStart();

	public void onPause();

	public void onResume();

	public void onStop();

	public void onDestroy();
}
