/*
 * Download callback for ad videos. On success, if a stored row existed before the download, it
 * starts a VideoSaveTask on a new thread, which checks the file's hash and marks the ad as
 * downloaded away from the callback thread.
 */
package com.dalsaria.ad;

import android.content.Context;

import com.dalsaria.ad.entity.AdInfoEntity;
import com.dalsaria.ad.http.HttpCallback;

import java.io.File;

final class VideoDownloadCallback extends HttpCallback {
    private AdRequester requester;
    private final AdInfoEntity entry;
    private final String videoPath;
    private final AdInfoEntity entity;
    private final Context context;

    VideoDownloadCallback(AdRequester requester, AdInfoEntity entry, String videoPath, AdInfoEntity entity, Context context) {
        this.entry = entry;
        this.videoPath = videoPath;
        this.entity = entity;
        this.context = context;
    }

    @Override
    public void onSuccess(Object t) {
        File file = (File) t;

        // entry is null when no row existed before the download, so no downloaded flag is
        // recorded.
        if (entry != null) {
            new Thread(new VideoSaveTask(this, videoPath, entity, entry,
                    context)).start();

        }
        super.onSuccess(file);
    }

    @Override
    public void onFailure(Throwable t, int errorNo, String strMsg) {
        super.onFailure(t, errorNo, strMsg);
    }
}
