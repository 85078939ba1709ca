/*
 * Sends the SDK's network calls through one AdHttpClient: ad GET and POST requests whose results
 * reach an AdJsonCallback, video downloads into the cache directory, and a city lookup. Both
 * request methods check connectivity first; when offline they report 10001 with NET_ERROR and send
 * nothing. fillCommonParams puts shared device, app and city fields into a caller's map. The
 * instance keeps the context passed to init or to the first getInstance.
 */
package com.dalsaria.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dalsaria.ad.callback.AdJsonCallback;
import com.dalsaria.ad.core.AdHttpClient;
import com.dalsaria.ad.core.HashUtils;
import com.dalsaria.ad.entity.AdInfoEntity;
import com.dalsaria.ad.http.HttpParams;
import com.dalsaria.ad.utils.AdClickUtils;
import com.dalsaria.ad.utils.CacheUtils;
import com.dalsaria.ad.utils.NetUtils;
import com.dalsaria.ad.utils.SpUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class AdRequester {
    private static AdRequester instance;
    private AdHttpClient httpClient;
    /**
     * Package-private so that CityLocateCallback can write preferences through it.
     */
    Context mContext;

    private AdRequester(Context context) {
        this.mContext = context;
        this.httpClient = new AdHttpClient();
    }

    private void requestAds(final String url, final AdJsonCallback callback) {
        if (!NetUtils.isNetworkAvailable(mContext)) {
            callback.onFail(10001, "NET_ERROR");
        } else {
            httpClient.get(url, new AdRequestCallback(this, callback, url));
        }
    }

	public static void init(Context context) {
		instance = new AdRequester(context);
	}

    public static AdRequester getInstance(Context context){
		if (instance == null){
			synchronized (AdRequester.class){
				if (instance == null){
					instance = new AdRequester(context);
				}
			}
		}
		return instance;
	}

    /**
     * The file name is the hash of the URL, with .mp4 or .flv chosen by substring and mp4 checked
     * first, so a URL containing mp4 maps to videoCacheDir/<hash>.mp4. A URL with neither
     * substring returns an empty string. A missing file is created empty, and an IOException from
     * that is only printed.
     */
    public static String getVideoPath(String videoPath) {
		String valiName = "";
		String pathName = "";
		if (videoPath.contains("mp4")) {
			valiName = HashUtils.hash(videoPath);
			pathName = AdConfig.videoCacheDir + "/" + valiName + ".mp4";
		} else if (videoPath.contains("flv")) {
			valiName = HashUtils.hash(videoPath);
			pathName = AdConfig.videoCacheDir + "/" + valiName + ".flv";

		}
		File dest = new File(pathName);
		if (!dest.exists()) {
			try {
				dest.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return pathName;
	}

    private String getChannel() {

        String channel = null;
		try {
			PackageManager pm = mContext.getPackageManager();
			if (pm != null) {
				ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(),
						PackageManager.GET_META_DATA);
				if (appInfo != null && appInfo.metaData != null) {
					// Returns null when the manifest has no such meta-data entry, and that null is
					// then put into the params as the channel.
					channel = appInfo.metaData.getString("UMENG_CHANNEL");
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}

    public final void downloadVideo(Context context, String url, String
            videoPath, AdInfoEntity entry) {
        AdInfoEntity videoEntry = AdInfoStore.getInstance(context)
                .getAdById(entry.getAdId());
        // Downloads only when no row has this adId or its video is not yet marked as downloaded.
        // When no row exists, the callback gets null as its stored entry.
        if (videoEntry == null || videoEntry.getIsDownloadVideo() != 1) {
            httpClient.download(url, videoPath, new VideoDownloadCallback(
                    this, videoEntry, videoPath, entry, context));
        }
    }

    public final void postRequest(String url, Map<String, String> params,
                                      AdJsonCallback callback) {
        if (NetUtils.isNetworkAvailable(mContext)) {

            HttpParams map = new HttpParams();
            // Copies the map into HttpParams entry by entry; a null map throws here.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            httpClient.post(url, map, new AdRequestErrorCallback(this, callback, url));

        } else {
            callback.onFail(10001, "NET_ERROR");
        }
    }

    public final void fillCommonParams(Map<String, String> params) {

        params.put("deviceid", AdClickUtils.getDeviceId(mContext));
        params.put("appkey", AdConfig.getAppKey());
        // appid hashes the device id, package name and app key joined together, so it stays the
        // same for one app on one device while the key does not change.
        params.put(
                "appid",
                HashUtils.hash(AdClickUtils.getDeviceId(mContext) + mContext.getPackageName()
                        + AdConfig.getAppKey()));

        params.put("packagename", mContext.getPackageName());
        params.put("version", AdConfig.VERSION);
        String channel = this.getChannel();
        params.put("channel", channel);
        String deviceName = AdClickUtils.getDeviceName();
        params.put("devicename", deviceName);

        String city = (String) SpUtils.get(mContext, "adcity", "");
        // A missing or empty cached city is sent as 0.
        if (TextUtils.isEmpty(city)) {
            city = "0";
        }
        params.put("city", city);
    }

    public final void requestCityIfNeeded() {
        String local = (String) SpUtils.get(mContext, "adcity", "");
        // Fetches only when no city is cached or CacheUtils reports that the cached city is no
        // longer valid; CityLocateCallback stores the result.
        if (TextUtils.isEmpty(local) || !CacheUtils.isCityCacheValid(mContext)) {

            httpClient.get(
                    "http://api.map.baidu.com/location/ip?ak=YOUR_BAIDU_AK&mcode=YOUR_BAIDU_MCODE",
                    new CityLocateCallback(this));
        }
    }
}
