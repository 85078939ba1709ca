package com.dalsaria.ad.utils;

import android.content.Context;

public class CacheUtils {
    /** Whether the city saved under "adcity" is under a day old ("adcity_time"). */
    public static boolean isCityCacheValid(Context context) {
        long saved = (Long) SpUtils.get(context, "adcity_time", 0L);
        // 86400000 ms is 24 hours. With no saved time, the default 0 makes the cache count as
        // expired.
        return System.currentTimeMillis() - saved < 86400000L;
    }
}
