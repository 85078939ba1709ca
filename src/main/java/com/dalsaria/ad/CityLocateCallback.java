/*
 * Handles the IP location response. When status is 0, it stores the city under adcity and the
 * current time under adcity_time in preferences; fillCommonParams and requestCityIfNeeded read
 * these back.
 */
package com.dalsaria.ad;

import com.dalsaria.ad.http.HttpCallback;
import com.dalsaria.ad.utils.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class CityLocateCallback extends HttpCallback {
    private AdRequester requester;

    CityLocateCallback(AdRequester requester) {
        this.requester = requester;
    }

    private void parseCity(String body) {
        try {
            if (new JSONObject(body).optInt("status") == 0) {
                String city = new JSONObject(body).optJSONObject("content")
                        .optJSONObject("address_detail")
                        .optString("city");
                // optString returns an empty string when city is absent, and that empty value is
                // still stored.
                SpUtils.put(
                        requester.mContext, "adcity", city);
                SpUtils.put(requester.mContext, "adcity_time", System.currentTimeMillis());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(Object t) {
        parseCity((String) t);
    }

}
