package com.dalsaria.ad.listener;

import android.view.View;

/** Told when an ad view's visibility changes. */
public interface AdVisibleListener {
    /**
     * Called from SplashAdView.onVisibilityChanged; view is the one that changed, which may be an
     * ancestor.
     */
    void onVisibleListener(View view, int visibility);
}
