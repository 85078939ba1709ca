package com.dalsaria.ad.core;

import com.dalsaria.ad.AdConfig;

import java.util.Map;
import java.util.TreeMap;

public class AdRequestSigner {
    /**
     * Adds "sign": the MD5 of the parameters sorted by name as k=v joined by "&", followed by the
     * app secret.
     */
    public static Map<String, String> sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts the entries by name, so the signature does not depend on insertion order,
        // and null values sign as empty. Example: {b=2, a=1} hashes "a=1&b=2" followed by the
        // secret.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        // Changes the given map in place; any "sign" already in it is hashed too.
        params.put("sign", HashUtils.hash(sb.append(AdConfig.getAppSecret()).toString()));
        return params;
    }
}
