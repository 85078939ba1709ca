package com.dalsaria.ad.type;

import android.app.Activity;

/**
 * An ad screen shown over an activity's content.
 */
public abstract class BaseAd {
    /** Whether the screen removes itself when it closes. */
    boolean isAutoRemove = true;
    /** Whether the ad is on screen and counting down. */
    boolean isShowing = false;
    /**
     * Null when made with the no-argument constructor.
     */
    Activity activity;

    BaseAd() {
    }

    BaseAd(Activity activity) {
        this.activity = activity;
    }

    public abstract void open();

    public abstract void open(boolean autoRemove);

    /** Removes the screen and lets go of what it holds. */
    abstract void onClear();

    /** Fetches the ad list for the next open. */
    abstract void getJsonFromNet();

    /** Reports the ad's shows and clicks. */
    public abstract void postDatatoNet();
}
