package com.velmenex.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetadataHelper {
	/**
	 * The manifest's meta-data value of the key as a string, or the default when it is absent.
	 */
	public static String getAppMetaData(Context context, String key, String defaultValue) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.containsKey(key)) {
				// Values that are not strings come back in string form, so an integer 5 gives "5".
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only logged, and the default is returned.
			e.printStackTrace();
		}
		return defaultValue;
	}
}
