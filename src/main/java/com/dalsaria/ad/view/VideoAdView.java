/*
 * Builds a full-screen video ad layer on a black background. The AdVideoView fills the frame, and
 * two labels made by SplashAdView.addLabel sit in the corners: the top-end one shows the seconds
 * left, and the bottom-end "AD" tag stays hidden until setShowCloseTag(true). Visibility changes
 * are passed on to an optional AdVisibleListener. clear() stops playback and drops that listener,
 * so no further callbacks fire.
 */
package com.dalsaria.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsaria.ad.listener.AdVisibleListener;

/**
 * The video ad's screen: the video, the seconds left and the ad label.
 */
public class VideoAdView extends FrameLayout {
    /**
     * Public so callers can drive playback and update the countdown text directly.
     */
    public AdVideoView videoView;
    public TextView timeText;
    TextView closeTag;
    private AdVisibleListener listener;

    public VideoAdView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        videoView = new AdVideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        timeText = SplashAdView.addLabel(this, Gravity.TOP | Gravity.END);
        closeTag = SplashAdView.addLabel(this, Gravity.BOTTOM | Gravity.END);
        closeTag.setText("AD");
        // Hidden at first; only setShowCloseTag(true) reveals it.
        closeTag.setVisibility(GONE);
    }

    public void setVisibleListener(AdVisibleListener listener) {
        this.listener = listener;
    }

    /** Shows the ad label. */
    public void setShowCloseTag(boolean visible) {
        closeTag.setVisibility(visible ? VISIBLE : GONE);
    }

    public void clear() {
        videoView.stopPlayback();
        listener = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The listener is null before setVisibleListener and again after clear(), so this check is
        // needed.
        if (listener != null) {
            listener.onVisibleListener(changedView, visibility);
        }
    }
}
