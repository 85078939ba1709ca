package com.velmenex.http.util;

/**
 * Receives the result of an HttpTask or HttpProxyTask on the main thread.
 */
public interface HttpListener {
    /**
     * The response body, or null when every try failed.
     */
    void onResponse(String response);

    /**
     * ConfigInfoTask's listener leaves this empty.
     */
    void onCancelled();
}
