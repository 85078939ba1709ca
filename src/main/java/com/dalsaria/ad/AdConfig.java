/*
 * Static settings shared by the whole SDK: the app key and secret, the version string sent with
 * requests, and the image and video cache directories that AdSystem.init assigns and getVideoPath
 * later reads.
 */
package com.dalsaria.ad;

public final class AdConfig {

    private static String appKey;
    private static String appSecret;
    private static boolean logEnabled;
    /**
     * Sent as the version parameter by fillCommonParams.
     */
    public static String VERSION = "7";

    public static String imageCacheDir;
    public static String videoCacheDir;

    private static int NET_ERROR_CODE = 10000;
    private static int PARSE_ERROR_CODE = 10001;
    private static int JSON_ERROR_CODE = 10002;
    private static int UNKNOWN_ERROR_CODE = 10003;

    private static String NO_APPKEY_MSG = "appkey not exist";

    private static String DBNAME = "DBadblib.db";

    private static int AD_PLAY_TYPE_VIDEO = 1;
    private static int AD_PLAY_TYPE_IMAGE = 1;
    private static int AD_PLAY_TYPE_OTHER = 2;


    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }
    public static String getAppSecret() {
        return appSecret;
    }

    public static void setAppSecret(String appSecret) {
        AdConfig.appSecret = appSecret;
    }
}
