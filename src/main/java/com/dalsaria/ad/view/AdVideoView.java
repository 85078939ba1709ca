package com.dalsaria.ad.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video ad's player; once completed it does not start again.
 */
public class AdVideoView extends VideoView {
    private boolean completed;

    public AdVideoView(Context context) {
        super(context);
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public void start() {
        // Once completed, start() is ignored until setCompleted(false).
        if (!completed) {
            super.start();
        }
    }
}
