/*
 * Keeps ad pictures in a disk cache under AdConfig.imageCacheDir, one file per url, and shows them
 * in image views. fetch is the shared path: a cached file answers at once; otherwise AdHttpClient
 * downloads into a part file, which is then renamed to the cached name. loadImage decodes the
 * fetched file into a view. preloadAd fetches every url of a stored ad and marks the ad saved once
 * each fetch has succeeded. deleteCache removes the cached files. One instance is kept in a static
 * field, set by init or made lazily by getInstance.
 */
package com.dalsaria.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalsaria.ad.callback.AdLoadImageCallback;
import com.dalsaria.ad.core.AdHttpClient;
import com.dalsaria.ad.core.HashUtils;
import com.dalsaria.ad.entity.AdInfoEntity;
import com.dalsaria.ad.http.HttpCallback;

import java.io.File;

/**
 * Shows ad pictures from the image cache (AdConfig.imageCacheDir), fetching them when missing.
 */
public class AdViewManager {
    /**
     * init always replaces this instance, while getInstance makes one only when none exists yet.
     */
    private static AdViewManager instance;
    private final AdHttpClient httpClient = new AdHttpClient();

    /**
     * Makes the cache directory and any missing parents, so the part files written by download
     * have a place to go.
     */
    private AdViewManager(Context context) {
        new File(AdConfig.imageCacheDir).mkdirs();
    }

    public static void init(Context context) {
        instance = new AdViewManager(context);
    }

    public static AdViewManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdViewManager.class) {
                if (instance == null) {
                    instance = new AdViewManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The name is the MD5 hex of the url (HashUtils.hash), so the same url always maps to the same
     * 32-character file name.
     */
    private static File cacheFile(String url) {
        return new File(AdConfig.imageCacheDir, HashUtils.hash(url));
    }

    /** Caches the picture of the url; done gets the cached File, or the failure. */
    private void fetch(final String url, final HttpCallback done) {
        // A cache hit calls done at once, on the caller's thread; a download answers later on the
        // main thread.
        final File file = cacheFile(url);
        if (file.exists()) {
            done.onSuccess(file);
            return;
        }
        // one part file a fetch, so fetches of the same picture do not write over each other
        final File part = new File(file.getPath() + "." + System.nanoTime() + ".part");
        // The part name takes the cached name plus the nanosecond clock, e.g.
        // "<hash>.123456789.part", so a part file never has a cached file's name.
        httpClient.download(url, part.getPath(), new HttpCallback() {
            @Override
            public void onSuccess(Object t) {
                // When the rename fails, the part is removed, and the fetch still succeeds if a
                // cached file is already there, such as one placed by another fetch of the same
                // url.
                if (part.renameTo(file) || (part.delete() && file.exists())) {
                    done.onSuccess(file);
                } else {
                    // errorNo 0 here, like a failure with no HTTP status; loadImage turns it into
                    // 10000.
                    done.onFailure(null, 0, "cannot cache " + url);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Removes the partly written part file so a failed download leaves nothing behind
                // in the cache directory.
                part.delete();
                done.onFailure(t, errorNo, strMsg);
            }
        });
    }

    public void loadImage(final ImageView imageView, final String url, final AdLoadImageCallback callback) {
        fetch(url, new HttpCallback() {
            @Override
            public void onSuccess(Object t) {
                // Decodes the whole file at its full size; decodeFile gives null when the bytes
                // are not a picture it can read.
                Bitmap bitmap = BitmapFactory.decodeFile(((File) t).getPath());
                if (bitmap == null) {
                    ((File) t).delete();
                    callback.onLoadImageFail(10001, "not a picture: " + url);
                    return;
                }
                imageView.setImageBitmap(bitmap);
                callback.onLoadImageSuccess(bitmap, url);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A status of 0 (no HTTP response, or the file could not be cached) becomes 10000;
                // any other status, such as 404, is passed through.
                callback.onLoadImageFail(errorNo == 0 ? 10000 : errorNo, strMsg);
            }
        });
    }

    /** Caches every picture of the ad, then marks it saved. */
    public void preloadAd(final Context ctx, final String adId) {
        // Nothing is fetched for an unknown ad or an ad with no picture urls.
        AdInfoEntity ad = AdInfoStore.getAdById(adId);
        if (ad == null || TextUtils.isEmpty(ad.getAdImageUrl())) {
            return;
        }
        // The urls are not trimmed, so in "a.jpg, b.jpg" the second url keeps its leading space,
        // and that space is part of its hash.
        final String[] urls = ad.getAdImageUrl().split(",");
        // A one-element array, so the anonymous callbacks can share a countdown. Only a success
        // counts down, so a single failure keeps the ad unmarked. With 3 urls, the third success
        // takes it from 1 to 0.
        final int[] left = {urls.length};
        for (String url : urls) {
            fetch(url, new HttpCallback() {
                @Override
                public void onSuccess(Object t) {
                    if (--left[0] == 0) {
                        // Reads the ad again when the last picture is in, and skips the write if
                        // the ad is no longer stored.
                        AdInfoEntity saved = AdInfoStore.getAdById(adId);
                        if (saved != null) {
                            saved.setIsSave(1);
                            AdInfoStore.getInstance(ctx).saveOrUpdate(saved);
                        }
                    }
                }
            });
        }
    }

    /** Removes the cached pictures of the comma-separated urls. */
    public void deleteCache(String urls) {
        // An empty or null list removes nothing.
        if (TextUtils.isEmpty(urls)) {
            return;
        }
        for (String url : urls.split(",")) {
            // A url with no cached file is passed over, since delete just returns false.
            cacheFile(url).delete();
        }
    }

    /** Called when an ad screen closes; pictures stay cached on disk and nothing else is held. */
    public void release() {
    }
}
