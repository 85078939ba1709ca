/*
 * Handles responses to the POST requests that postRequest sends. It uses the same code and msg
 * handling as AdRequestCallback, but a body that is not valid JSON reports 10003. Transport
 * failures report 10001.
 */
package com.dalsaria.ad;

import org.json.JSONException;
import org.json.JSONObject;

import com.dalsaria.ad.callback.AdJsonCallback;
import com.dalsaria.ad.http.HttpCallback;

final class AdRequestErrorCallback extends HttpCallback {


    private AdRequester requester;
    private final AdJsonCallback callback;
    private final String requestUrl;


    AdRequestErrorCallback(AdRequester requester, AdJsonCallback
            callback, String url) {
        this.callback = callback;
        this.requestUrl = url;
    }

    private void handleResponse(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing code field reads as 0 and is treated as success.
            int statusCode = json.optInt("code");
            String detailMsg = json.optString("msg");
            if (statusCode == 0) {

                callback.onSuccess(requestUrl, jsonStr);
            } else {
                callback.onFail(statusCode, detailMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail(10003, "JSON_ERROR");
        }
    }

    @Override
    public void onSuccess(Object t) {
        handleResponse((String) t);
    }

    @Override
    public void onFailure(Throwable t, int errorNo, String strMsg) {

        callback.onFail(10001, strMsg);
        super.onFailure(t, errorNo, strMsg);

    }

}
