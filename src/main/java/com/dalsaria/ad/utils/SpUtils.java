package com.dalsaria.ad.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The ad SDK's SharedPreferences, read and written by the value's type. */
public class SpUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ad_sp", Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    /** The stored value of the default's type, or the default. */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = prefs(context);
        if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(key, (Float) defaultValue);
        }
        return prefs.getString(key, (String) defaultValue);
    }
}
