/*
 * Runs after a video download. It hashes the file; if the ad carries an expected md5 that differs,
 * ignoring case, it deletes the file and stops. Otherwise it marks the stored entry as downloaded
 * and saves it, which makes the ad visible to getDownloadedAd.
 */
package com.dalsaria.ad;

import android.content.Context;
import android.text.TextUtils;

import com.dalsaria.ad.core.HashUtils;
import com.dalsaria.ad.entity.AdInfoEntity;

import java.io.File;

final class VideoSaveTask implements Runnable {
    private VideoDownloadCallback parentCallback;
    private final String videoPath;
    private final AdInfoEntity entity;
    private final AdInfoEntity entry;
    private final Context context;

    VideoSaveTask(VideoDownloadCallback parentCallback, String videoPath, AdInfoEntity entity, AdInfoEntity entry, Context context) {
        this.videoPath = videoPath;
        this.entity = entity;
        this.entry = entry;
        this.context = context;
    }

    @Override
    public void run() {
        String md5 = HashUtils.fileMd5(videoPath);
        // An empty expected md5 skips the check, so any file is accepted.
        if (!TextUtils.isEmpty(entity.getMd5())
                && !entity.getMd5().equalsIgnoreCase(md5)) {
            new File(videoPath).delete();
            return;
        }
        entry.setIsDownloadVideo(1);
        AdInfoStore.getInstance(context)
                .saveOrUpdate(entry);
    }
}
