/*
 * Loads a configuration result and applies three of its values to static fields of
 * com.galvizo.sdk.api.d. a(Context, String) chooses a source based on c(Context): when that
 * reports staleness it tries the network fetch first, otherwise the stored copy first. The stored
 * copy is the last response saved by b(Context, String), or the bundled asset when none has been
 * saved. b(Context) returns the cached result and loads only from storage when the cache is
 * missing.
 */
package com.galvizo.sdk.b;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class k {

    private static com.galvizo.sdk.a.g sConfig = null;

    public static void a(Context context, String appKey) {
        sConfig = c(context, appKey);
        if (sConfig != null) {
            a(sConfig);
        }
    }

    private static com.galvizo.sdk.a.g c(Context context, String appKey) {
        com.galvizo.sdk.a.g config;
        // A null from the first source falls through to the second, so null is returned only when
        // both fail.
        if (c(context)) {
            config = b(context, appKey);
            if (config == null) {
                config = a(context);
            }
        } else {
            config = a(context);
            if (config == null) {
                config = b(context, appKey);
            }
        }
        return config;
    }

    /**
     * Any exception counts as stale, which sends loading to the network first.
     */
    private static boolean c(Context context) {
        try {
            long now = System.currentTimeMillis();
            long lastUpdateTime = l.b(context, "com.galvizo.sdk.other", "lastUpdateTime");

            // stale after one day in mode 1, after three days in mode 0
            boolean dailyUpdate = a.a(context, 1) && now - lastUpdateTime >= 86400000L;
            boolean threeDayUpdate = a.a(context, 0) && now - lastUpdateTime >= 259200000L;

            return dailyUpdate || threeDayUpdate;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public static com.galvizo.sdk.a.g b(Context context, String appKey) {
        com.galvizo.sdk.a.g config = null;
        if (g.g(context)) {
            String responseBody = c.a(context).a(appKey);
            if (responseBody != null) {
                try {
                    config = m.a(new ByteArrayInputStream(responseBody.getBytes("UTF-8")));
                    // The body and timestamp are saved only when the result has a non-empty b
                    // list; a result with an empty list is still returned.
                    if (config != null && config.b != null && config.b.size() > 0) {
                        l.a(context, "com.galvizo.sdk.sdkconfig", "sdkConfigKey", responseBody);
                        l.a(context, "com.galvizo.sdk.other", "lastUpdateTime", System.currentTimeMillis());
                        h.a("mma_网络更新sdkconfig.xml成功");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    config = null;
                }
            } else {
                config = null;
            }
        }
        return config;
    }

    public static com.galvizo.sdk.a.g a(Context context) {
        com.galvizo.sdk.a.g config = null;
        try {
            String storedConfig = l.a(context, "com.galvizo.sdk.sdkconfig", "sdkConfigKey");
            InputStream inputStream = null;
            try {
                if (storedConfig != null && storedConfig.length() > 0) {
                    inputStream = new ByteArrayInputStream(storedConfig.getBytes());
                } else {
                    inputStream = context.getAssets().open("galvizo_sdkconfig.xml");
                }
            } catch (Exception e) {
            }
            // A failure to open either source leaves the stream null, so the method returns null
            // instead of throwing.
            if (inputStream != null) {
                config = m.a(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    private static void a(com.galvizo.sdk.a.g config) {
        try {
            if (config != null && config.a != null) {
                if (!TextUtils.isEmpty(config.a.a)) {
                    // A non-numeric value throws, and the catch below then leaves this field and
                    // any later ones unapplied.
                    com.galvizo.sdk.api.d.a = Integer.parseInt(config.a.a);
                }
                if (!TextUtils.isEmpty(config.a.b)) {
                	int timeSegment = Integer.parseInt(config.a.b);
                	// Zero or negative values leave d.b unchanged.
                	if(timeSegment>0){
                		com.galvizo.sdk.api.d.b = timeSegment;
                	}
                }
                if (!TextUtils.isEmpty(config.a.c)) {
                    // Multiplied by 1000, so a value of 30 stores 30000.
                    com.galvizo.sdk.api.d.g = Integer.parseInt(config.a.c) * 1000;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static com.galvizo.sdk.a.g b(Context context) {
        // Never fetches from the network; it reloads stored or bundled data and reapplies it.
        if (sConfig == null || sConfig.b == null) {
            sConfig = a(context);
            a(sConfig);
        }
        return sConfig;
    }
}
