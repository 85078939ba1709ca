package com.velmenex.mobile;

import android.app.Activity;

/**
 * Picks an image from the gallery or the camera, optionally cropped.
 */
public interface ImagePicker {
	/**
	 * Defaults are a generated path, the gallery (bit 2 unset) and no cropping, with a 0 by 0
	 * size.
	 */
	public static class Config {
		/** Where the image goes; empty for a generated path. */
		public String path = "";
		/** Bit 2 selects the camera, else the gallery. */
		public int source = 0;
		public boolean cropEnabled = false;
		public int cropWidth = 0;
		public int cropHeight = 0;
	}

	public interface Listener {
		public void onPickComplete(Activity activity, ImagePicker picker, String path);

		public void onPickError(Activity activity, ImagePicker picker);
	}

	public String getName();

	public int getFeatures();

	public boolean pick(Config config);

	public void onStart();

	public void onPause();

	public void onResume();

	public void onStop();

	public void onDestroy();

	public void setListener(Listener listener);
}
