/*
 * Told by AdViewManager.loadImage of the shown picture and its url, or of a failure code and
 * message.
 */
package com.dalsaria.ad.callback;

import android.graphics.Bitmap;

public interface AdLoadImageCallback {
    void onLoadImageSuccess(Bitmap bitmap, String url);

    void onLoadImageFail(int code, String msg);
}
