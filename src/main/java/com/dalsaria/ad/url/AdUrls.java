/*
 * Builds the ad server's endpoint urls from the manifest meta-data. The urls are kept in static
 * fields that stay null until init runs.
 */
package com.dalsaria.ad.url;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The ad server's addresses, under the server set by the manifest's meta-data "AD_SERVER".
 */
public class AdUrls {
    public static String SPLASH_AD_URL;
    public static String POST_DATA_URL;
    public static String AD_LIST_URL;
    public static String AD_REPORT_URL;

    public static void init(Context context) {
        // server stays empty when there is no meta-data, or no AD_SERVER entry, or the package is
        // not found; the urls are then bare paths such as "/splash".
        String server = "";
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.getString("AD_SERVER") != null) {
                server = meta.getString("AD_SERVER");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each path is appended to the server value as is, with no handling of a trailing slash.
        SPLASH_AD_URL = server + "/splash";
        POST_DATA_URL = server + "/postdata";
        AD_LIST_URL = server + "/list";
        AD_REPORT_URL = server + "/report";
    }
}
