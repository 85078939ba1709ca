/*
 * Runs one HTTP GET or POST through HttpUtils on the AsyncTask background thread and delivers the
 * response body as a string to an HttpListener on the main thread. Callers pick the request
 * through a doGet or doPost overload, which fills the request fields and then calls execute.
 * Because AsyncTask runs an instance only once, each request needs a new task. doInBackground
 * tries up to three times, stopping early when offline or cancelled, and keeps the status code for
 * getStatusCode.
 */
package com.velmenex.http.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Async task that performs an HTTP request, with retries.
 */
public class HttpTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "HttpTask";

    /**
     * Notified once, through either onResponse or onCancelled, and then set to null.
     */
    private HttpListener mListener;

    private Context mContext;

    /**
     * Attempt counter; with MAX_RETRY_TIME at 3, the attempts are numbered 0, 1 and 2.
     */
    private int mRetryCount;
    private static final int MAX_RETRY_TIME = 3;

    private boolean mIsHttpPost;
    /**
     * Forwarded only to the POST helpers.
     */
    private boolean mUnsafe = false;
    /**
     * When set, this body is posted and mKeyValueArray is ignored; when null, the pairs are posted
     * as a form.
     */
    private RequestBody mHttpRequestBody;
    private ArrayList<Pair<String, String>> mKeyValueArray;

    /**
     * Stays 0 if no response was ever read.
     */
    private int mStatusCode;

    public HttpTask(Context context) {
        this.mContext = context;
        mStatusCode = 0;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Posts the pairs as a form; calling execute here starts the background work immediately.
     */
    public void doPost(HttpListener listener, ArrayList<Pair<String, String>> body, String url) {
        this.mListener = listener;
        this.mIsHttpPost = true;
        this.mKeyValueArray = body;
        mRetryCount = 0;
        execute(url);
    }

    public void doPost(HttpListener listener, ArrayList<Pair<String, String>> body, String url, boolean unsafe) {
        this.mListener = listener;
        this.mIsHttpPost = true;
        this.mKeyValueArray = body;
        mRetryCount = 0;
        mUnsafe = unsafe;
        execute(url);
    }


    /**
     * Posts the given OkHttp body; mKeyValueArray is cleared so only the body is used.
     */
    public void doPost(HttpListener listener, RequestBody body, String url) {
        this.mListener = listener;
        this.mIsHttpPost = true;
        this.mKeyValueArray = null;
        this.mHttpRequestBody = body;
        mRetryCount = 0;
        execute(url);
    }

    public void doPost(HttpListener listener, RequestBody body, String url, boolean unsafe) {
        this.mListener = listener;
        this.mIsHttpPost = true;
        this.mKeyValueArray = null;
        this.mHttpRequestBody = body;
        mRetryCount = 0;
        mUnsafe = unsafe;
        execute(url);
    }

    public void doGet(HttpListener listener, String url) {
        this.mListener = listener;
        this.mIsHttpPost = false;
        mRetryCount = 0;
        execute(url);
    }

    /**
     * Treats a missing context or a missing network-state permission as online. Returns false when
     * there is no active network, when the active one is not connected or connecting, or on any
     * other exception.
     */
    public boolean isOnline() {
        boolean bIsOnline = true;
        if (mContext != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                    bIsOnline = false;
                } else {
                    bIsOnline = true;
                }
            } catch (SecurityException exception) {
                // Missing network state permission; assume online
            } catch (Exception exception) {
                exception.printStackTrace();
                bIsOnline = false;
            }
        }
        return bIsOnline;
    }

    /**
     * Repeats until a body string is obtained or three passes have run. A response with any status
     * code counts as success once its body is read, so only exceptions and null responses lead to
     * another pass. The result is null if all passes fail.
     */
    @Override
    protected String doInBackground(String... uri) {
        String response = null;
        while (response == null && mRetryCount < MAX_RETRY_TIME) {
            if (isCancelled()) {
                break;
            }
            try {
                // Only uri[0] is requested; further arguments are ignored.
                String request = uri[0];
                Log.d(TAG, this.toString() + "||mRetryCount=" + mRetryCount);
                Log.d(TAG, this.toString() + "||request=" + request);
                if (!isOnline()) {
                    // Setting the counter to the limit means the increment below ends the loop, so
                    // being offline fails at once instead of retrying.
                    mRetryCount = MAX_RETRY_TIME;
                    throw new IOException("Network isn't available.");
                }
                Response httpResp = executeHttp(mContext, request);
                // A response that arrives after cancellation is closed without being read, and
                // response stays null.
                if (httpResp != null && !isCancelled()) {
                    int st = httpResp.code();
                    Log.d(TAG, this.toString() + "||st=" + st);
                    mStatusCode = st;
                    // Reading the body with string() also closes the response.
                    response = httpResp.body().string();
                } else if (httpResp != null) {
                    httpResp.close();
                }
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, this.toString() + "||response=" + response);
            // Incremented on every pass; a successful pass also ends the loop because response is
            // then non-null.
            mRetryCount++;
        }
        return response;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.mListener != null) {
            Log.d(TAG, this.toString() + "||onCancelled");
            mListener.onCancelled();
            this.mListener = null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Skips delivery if cancel was requested after the background work finished.
        if (this.mListener != null && !isCancelled()) {
            Log.d(TAG, this.toString() + "||onResponse");
            mListener.onResponse(result);
            this.mListener = null;
        }
    }

    /**
     * Picks GET, raw-body POST or form POST from the stored fields. Because the final catch also
     * covers IOException, no exception from the helpers reaches doInBackground; every failure
     * shows up there as a null response.
     */
    private Response executeHttp(Context context, String request)
            throws  SSLHandshakeException, IOException {
        Response response = null;
        try {
            if (mIsHttpPost) {
                if (mHttpRequestBody != null) {
                    response = HttpUtils.post(context, request, mHttpRequestBody, mUnsafe);
                } else {
                    response = HttpUtils.postForm(context, request, mKeyValueArray, mUnsafe);
                }
            } else {
                response = HttpUtils.get(context, request);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
