/*
 * The full-screen splash ad view: a black background, the picture stretched to fill it, a seconds
 * label in the top end corner and an "AD" label in the bottom end corner that starts hidden. The
 * owner sets the seconds with setText, shows the label with setCloseTagVisible, and can register a
 * listener that is told of each visibility change. clear drops the picture and the listener.
 */
package com.dalsaria.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsaria.ad.listener.AdVisibleListener;
import com.dalsaria.ad.ui.factory.ViewFactory;

/**
 * The splash ad's screen: the picture, the seconds left and the ad label.
 */
public class SplashAdView extends FrameLayout {
    /**
     * Public so that a loader such as AdViewManager.loadImage can put the bitmap into it.
     */
    public ImageView imageView;
    TextView timeText;
    TextView closeTag;
    private AdVisibleListener listener;

    public SplashAdView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        imageView = new ImageView(context);
        // FIT_XY stretches the picture to the view's size and ignores its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        timeText = addLabel(this, Gravity.TOP | Gravity.END);
        closeTag = addLabel(this, Gravity.BOTTOM | Gravity.END);
        closeTag.setText("AD");
        closeTag.setVisibility(GONE);
    }

    /** A white-on-dark label in a corner of the parent. */
    static TextView addLabel(FrameLayout parent, int gravity) {
        TextView text = new TextView(parent.getContext());
        text.setTextColor(Color.WHITE);
        // ARGB black with alpha 0x99, about 60% opaque, so the white text stays readable over any
        // picture.
        text.setBackgroundColor(0x99000000);
        // Uses ViewFactory.density, which stays 1 until ViewFactory.init runs. At density 2 this
        // gives 12 px of side padding, 6 px of top and bottom padding, and a 12 px margin.
        int pad = ViewFactory.dp(6);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        lp.setMargins(pad, pad, pad, pad);
        parent.addView(text, lp);
        return text;
    }

    public void setAdVisibleListener(AdVisibleListener listener) {
        this.listener = listener;
    }

    /** Shows the ad label. */
    public void setCloseTagVisible(boolean visible) {
        closeTag.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Shows the seconds left. */
    public void setText(int seconds) {
        timeText.setText(String.valueOf(seconds));
    }

    public void clear() {
        imageView.setImageDrawable(null);
        // With the listener dropped, later visibility changes are no longer reported.
        listener = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (listener != null) {
            listener.onVisibleListener(changedView, visibility);
        }
    }
}
