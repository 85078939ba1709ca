package com.dalsaria.ad.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The ad SDK's SharedPreferences: longs, and strings for any other value. */
public class SpUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ad_sp", Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Only Long keeps its type; Integer, Boolean and other values are stored as their text.
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    /** The stored value of the default's type, or the default. */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = prefs(context);
        if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        }
        // The default must be a String or null here, or the cast throws. A key stored as a long,
        // read with a String default, throws as well.
        return prefs.getString(key, (String) defaultValue);
    }
}
