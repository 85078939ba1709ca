/*
 * Receives the JSON text fetched from a url, or a failure code and message.
 */
package com.dalsaria.ad.callback;

public interface AdJsonCallback {
    void onSuccess(String url, String json);

    void onFail(int code, String msg);
}
