package com.dalsaria.ad.http;

/**
 * The answer of an AdHttpClient call, on the main thread: the body String, or the File of a
 * download; or the failure with its HTTP status (0 when there was none).
 */
public class HttpCallback {
    /**
     * Both methods do nothing by default, so a caller overrides only the one it needs.
     */
    public void onSuccess(Object t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
