package com.velmenex.mobile;

import android.app.Activity;

/**
 * Push notifications: alias and tags of this device, and the activity lifecycle.
 */
public interface NotificationManager {
	public String getName();

	public int getFeatures();

	public void cancelAllNotifications();

	public void registerActivity(Activity act);

	public void unregisterActivity(Activity act);

	public void onStart();

	public void onPause();

	public void onResume();

	public void onStop();

	public void onDestroy();

	public boolean setAlias(String alias);

	/**
	 * All tags are passed as one string, not as a list.
	 */
	public boolean setTags(String tags);
}
