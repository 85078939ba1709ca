/*
 * Device identity helpers and the handling of an ad click. Click params are a comma-separated list
 * of name:value pairs. canLaunch builds an Intent from packageName plus either class or
 * actionName, then asks the package manager whether an activity answers it. handleClick calls
 * AdSystem.launchApp only when canLaunch is true.
 */
package com.dalsaria.ad.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalsaria.ad.AdSystem;

public class AdClickUtils {
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty or missing ANDROID_ID is reported as "unknown".
        return TextUtils.isEmpty(id) ? "unknown" : id;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /** The value of "name:value" among the comma-separated click params, or "". */
    private static String param(String clickparams, String name) {
        for (String part : clickparams.split(",")) {
            // Splits on every colon and keeps only the second piece, so for "actionName:a:b" the
            // value is "a". The name is not trimmed, so " class:X" after a comma and a space does
            // not match "class".
            String[] value = part.split(":");
            if (value.length > 1 && value[0].equals(name)) {
                return value[1].trim();
            }
        }
        return "";
    }

    /** Whether the click params name a class or action that an installed activity answers. */
    public static boolean canLaunch(Context context, String clickparams) {
        if (TextUtils.isEmpty(clickparams)) {
            return false;
        }
        Intent intent = new Intent();
        String pkg = param(clickparams, "packageName");
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        String cls = param(clickparams, "class");
        String action = param(clickparams, "actionName");
        if (!TextUtils.isEmpty(cls)) {
            // class wins over actionName when both are given. setClassName with a Context takes
            // the package of that context for the component.
            intent.setClassName(context, cls);
        } else if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        } else {
            return false;
        }
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /** Launches the click's target; says whether it could. */
    public static boolean handleClick(Context context, String clickparams) {
        if (!canLaunch(context, clickparams)) {
            return false;
        }
        AdSystem.launchApp(context, clickparams);
        return true;
    }
}
