/*
 * Lets the user choose a gallery image or take a camera photo, optionally sends it through the
 * system crop activity, and reports the final file path to a listener. pick fixes a destination
 * path and a separate intermediate path, then launches an activity. onActivityResult routes the
 * result: onTakeComplete fills the intermediate file and then either starts cropping or moves it
 * to the destination, and onComplete finishes after cropping and deletes the intermediate file.
 * mConfig, mImagePath and mOriginalImagePath carry state between these callbacks, so pick must run
 * before any result arrives.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.velmenex.mobile.util.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AndroidImagePicker implements ImagePicker, ActivityResultListener {
	
	private static String TAG = "AndroidImagePicker";

	private NativeActivity mActivity;
	private Listener mListener;
	
	private Config mConfig;
	private String mImagePath = "";
	private String mOriginalImagePath = "";
	/**
	 * Appended to each generated file name so files created within the same second still differ;
	 * every getImageFile call increments it, which means two calls per pick when config.path is
	 * empty.
	 */
	private int mNextImageId = 1;
	
	/**
	 * Request codes come from the class name plus a suffix, so onActivityResult can tell this
	 * picker's results apart from others delivered to the same activity.
	 */
	private static int PICK_REQUEST_CODE = Quark.from(AndroidImagePicker.class.getName() + ".Pick");
	private static int TAKE_REQUEST_CODE = Quark.from(AndroidImagePicker.class.getName() + ".Take");
	private static int CROP_REQUEST_CODE = Quark.from(AndroidImagePicker.class.getName() + ".Crop");
	
	public AndroidImagePicker(NativeActivity activity) {
		mActivity = activity;
		// Registering here is what routes activity results to onActivityResult; without it no
		// pick, take or crop result would be handled.
		mActivity.addActivityResultListener(this);
	}

	@Override
	public String getName() {
		return "Android";
	}

	@Override
	public int getFeatures() {
		return 0;
	}
	
	/**
	 * Only builds a path for a new JPEG under an Image folder and does not create the file. It
	 * uses the external files directory, or internal storage when that is null, and returns null
	 * only when both are unavailable. If mNextImageId was 3, the name is the timestamp followed by
	 * -3.jpg.
	 */
	File getImageFile() {
		File file = null;
		File folder = mActivity.getExternalFilesDir(null);
		if (folder == null) {
			folder = mActivity.getFilesDir();
		}
		if (folder != null) {
			File directory = new File(folder, "Image");
			directory.mkdirs();
			FileHelper.chmod(directory,  0777);
			Date date = new Date();
			// A fixed locale keeps the name format independent of the device locale.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
			file = new File(directory, formatter.format(date) + "-" + (mNextImageId ++) + ".jpg");
		}
		return file;
	}
	
	// Greatest common divisor by repeated subtraction
	public static int egcd(int m, int n) {
		// A zero m returns n at once, because subtracting zero would never shrink n. Example
		// egcd(12, 8): m becomes 4, then n becomes 4, then n becomes 0, and 4 is returned.
		if (m == 0) {
			return n;
		}
		while (n != 0) {
			if (m > n) {
				m -= n;
			} else {
				n -= m;
			}
		}
		return m;
	}
	
	private Intent getPickIntent(Config config) {
		@SuppressWarnings("deprecation")
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
	}
	
	private Intent getCameraIntent(Config config, File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/**
	 * Aspect extras are reduced by the gcd. For example, 1280x720 gives gcd 80, aspect 16:9 and
	 * output 1280x720.
	 */
	public static Intent getCropImageIntent(Config config, Uri photoUri) {
		// Image crop
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		if (config.cropEnabled) {
			intent.putExtra("crop", "true");
			if (config.cropWidth > 0 && config.cropHeight > 0) {
				int gcd = egcd(config.cropWidth, config.cropHeight);
				intent.putExtra("outputX", config.cropWidth);
				intent.putExtra("outputY", config.cropHeight);
				intent.putExtra("aspectX", config.cropWidth / gcd);
				intent.putExtra("aspectY", config.cropHeight / gcd);
				intent.putExtra("scale", true);
			}
		}
		return intent;
	}

	@Override
	public boolean pick(Config config) {
		// An empty config.path gets a generated destination; otherwise the caller's path is used
		// as given.
		File file = TextUtils.isEmpty(config.path) ? getImageFile() : new File(config.path);
		if (file == null) {
			return false;
		}
		mImagePath = file.getAbsolutePath();
		// Bit value 2 of config.source selects the camera and any other value opens the gallery,
		// so source 3 takes a photo while source 1 picks one.
		if ((config.source & 2) == 2) {
			mConfig = config;
			// The launched activity is pointed at a second generated file, leaving mImagePath free
			// for the final result.
			file = getImageFile();
			mOriginalImagePath = file.getAbsolutePath();
			Intent intent = getCameraIntent(config, file);
			mActivity.startActivityForResult(intent, TAKE_REQUEST_CODE);
		} else {
			mConfig = config;
			file = getImageFile();
			mOriginalImagePath = file.getAbsolutePath();
			Intent intent = getPickIntent(config);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			mActivity.startActivityForResult(intent, PICK_REQUEST_CODE);
		}
		return true;
	}
	

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Streams the content at the intent's data URI into file in 4096-byte chunks. The file is
	 * deleted when the source cannot be opened or a read or write fails, so callers check
	 * file.exists() to tell success.
	 */
	private void saveImage(Intent intent, File file) {
		Uri pickedImage = intent.getData();
		Log.i(TAG, "Image URI: " + pickedImage);
		InputStream src = null;
		try {
			src = mActivity.getContentResolver().openInputStream(pickedImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			file.delete();
			Log.i(TAG, "Failed to open the picked image.");
		}
		if (src != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (out != null) {
				byte[] buffer = new byte[4096];
				while (true) {
					int len = 0;
					try {
						len = src.read(buffer);
						// read returns -1 at end of stream, and a zero count also ends the copy.
						if (len <= 0) {
							break;
						}
						out.write(buffer, 0, len);
					} catch (IOException e) {
						e.printStackTrace();
						// a partial copy is no picture
						file.delete();
						break;
					}
				}
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				src.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns true for any of the three own request codes, marking the result as handled, and
		// false for all others.
		if (requestCode == PICK_REQUEST_CODE || requestCode == TAKE_REQUEST_CODE || requestCode == CROP_REQUEST_CODE) {
			Log.i(TAG, "Request code: " + requestCode + " result code: " + resultCode + " data: " + intent);
			if (requestCode == PICK_REQUEST_CODE) {
				// A cancelled result, or one without a data intent, is reported as an error.
				if (resultCode == Activity.RESULT_OK && intent != null) {
					onTakeComplete(intent);
				} else {
					onPickError();
				}
			} else if (requestCode == TAKE_REQUEST_CODE) {
				if (resultCode == Activity.RESULT_OK && intent != null) {
					onTakeComplete(intent);
				} else {
					onPickError();
				}
			} else if (requestCode == CROP_REQUEST_CODE) {
				if (resultCode == Activity.RESULT_OK && intent != null) {
					onComplete(intent);
				} else {
					onPickError();
				}
			}
			return true;
		}
		return false;
	}
	
	private void onTakeComplete(Intent intent) {
		File file = new File(mOriginalImagePath);
		// When the original file is absent, for example after a gallery result that only names a
		// content URI, the data is copied there first.
		if (!file.exists() && intent != null) {
			saveImage(intent, file);
		}
		if (file.exists()) {
			if (mConfig != null && mConfig.cropEnabled) {
				Intent cropIntent = getCropImageIntent(mConfig, Uri.fromFile(file));
				// The crop output goes to mImagePath, which is where onComplete looks for it.
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mImagePath)));
				cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				mActivity.startActivityForResult(cropIntent, CROP_REQUEST_CODE);
			} else {
				// Without cropping, the original is moved to the destination path before the
				// listener is told.
				file.renameTo(new File(mImagePath));
				onPickComplete(mImagePath);
			}
		} else {
			onPickError();
		}
	}

	/**
	 * Runs after cropping. If the crop activity did not write mImagePath, the data URI it returned
	 * is copied there, and the intermediate original is deleted afterwards in both outcomes.
	 */
	private void onComplete(Intent intent) {
		
		Log.i(TAG, "onComplete(): " + intent);
		Log.i(TAG, "Image path: " + mImagePath);
		Log.i(TAG, "Camera image path: " + mOriginalImagePath);
		File file = new File(mImagePath);
		if (!file.exists() && intent != null) {
			saveImage(intent, file);
		}
		if (file.exists()) {
			onPickComplete(mImagePath);
		} else {
			onPickError();
		}
		file = new File(mOriginalImagePath);
		if (file.exists()) {
			file.delete();
		}
	}

	private void onPickError() {
		Log.i(TAG, "onPickError()");
		// The listener is optional; when none is set, outcomes are only logged.
		if (mListener != null) {
			mListener.onPickError(mActivity, this);
		}
	}

	private void onPickComplete(String path) {
		Log.i(TAG, "onPickComplete(): " + path);
		if (mListener != null) {
			mListener.onPickComplete(mActivity, this, path);
		}
	}

}
