/*
 * Collects form fields for AdHttpClient.post in insertion order; a repeated key keeps its first
 * position but takes the last value.
 */
package com.dalsaria.ad.http;

import java.util.LinkedHashMap;
import java.util.Map;

/** Form parameters of a post. */
public class HttpParams {
    final Map<String, String> params = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }
}
