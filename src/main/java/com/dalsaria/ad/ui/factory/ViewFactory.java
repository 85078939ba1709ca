package com.dalsaria.ad.ui.factory;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen density the ad views are laid out with.
 */
public class ViewFactory {
    /**
     * Stays 1 until init, so dp() returns the value unchanged before then.
     */
    public static float density = 1f;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
    }

    /** Pixels of a size in dp. */
    public static int dp(int value) {
        // Example: 6 dp at density 2.75 gives round(16.5) = 17 px.
        return Math.round(value * density);
    }
}
