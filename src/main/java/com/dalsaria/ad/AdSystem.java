/*
 * Entry point that wires up the SDK. getInstance must first be given the Application, because init
 * builds everything from that context. init stores the key and secret, sets the cache directories,
 * creates the video directory, sets up the other singletons and GalvizoSdk, and starts a city
 * lookup when needed. launchApp turns a comma-separated click description into an Intent and
 * starts it in a new task.
 */
package com.dalsaria.ad;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galvizo.sdk.api.GalvizoSdk;
import com.dalsaria.ad.ui.factory.ViewFactory;
import com.dalsaria.ad.url.AdUrls;
import com.dalsaria.ad.utils.AdClickUtils;

import java.io.File;

public class AdSystem {
	public Application context;
    private static AdSystem instance;

	private AdSystem(Application context) {
		this.context = context;
	}

    public static AdSystem getInstance(Application context){
		if (instance == null){
			synchronized (AdSystem.class){
				if (instance == null){
					instance = new AdSystem(context);
				}
			}
		}
		return instance;
	}

    public static void launchApp(Context mContext, String clickIntentStr) {
		if (AdClickUtils.canLaunch(mContext, clickIntentStr)) {
			// Each comma item is key:value. Items containing params carry extras; the others set
			// the package, the action, the class, or parts of an H5 URL extra.
			String intentParam[] = clickIntentStr.split(",");
			String cls = "";
			String pkgName = "";
			String actionName = "";
			Intent intent = new Intent();
			String h5Name = "";
			String h5Suffix = "";
			String h5Url = "";
			String h5Prefix = "";
			for (int i = 0; i < intentParam.length; i++) {
				if (intentParam[i].contains("params")) {
					if (intentParam[i].split(":").length == 1) {

					} else {
						// Example: params:a:1;b:2 splits into params:a:1 and b:2; the first keeps
						// its params: prefix, which the branch below strips.
						String params[] = intentParam[i].split(";");
						for (int k = 0; k < params.length; k++) {
							String name = "";
							String value = "";
							if (params[k].split(":").length > 2) {
								String result = params[k].replace("params:", "").trim();
								
								name = result.split(":")[0].trim();
								value = result.split(name + ":")[1].trim();
							} else if (params[k].split(":").length == 2) {
								name = params[k].split(":")[0].trim();
								value = params[k].split(":")[1].trim();
							}
							if (!TextUtils.isEmpty(name)) {
								intent.putExtra(name, value);
							}
						}
					}

				} else {
					String value[] = intentParam[i].split(":", 2);
					if (value.length == 1) {

					} else {
						if (value[0].equals("h5Prefix"))
							h5Prefix = value[1].trim();
						if (value[0].equals("h5Url"))
							h5Url = value[1].trim();
						if (value[0].equals("h5Suffix"))
							h5Suffix = value[1].trim();
						if (value[0].equals("h5Name"))
							h5Name = value[1].trim();
						if (value[0].equals("packageName")) {
							pkgName = value[1];
						} else if (value[0].equals("actionName")) {
							actionName = value[1];
						} else if (value[0].equals("class")) {
							cls = value[1];
						}
					}
				}
			}
			if (!TextUtils.isEmpty(h5Name)) {
				// The URL is built as prefix, URL, then suffix under the extra named by h5Name;
				// without h5Name these parts are dropped.
				intent.putExtra(h5Name, (h5Prefix + h5Url + h5Suffix).trim());
			}
			if (!TextUtils.isEmpty(pkgName)) {
				intent.setPackage(pkgName);
			}
			// A class takes precedence, so the action is set only when no class was given.
			if (!TextUtils.isEmpty(cls)) {
				intent.setClassName(mContext, cls);
			} else if ((!TextUtils.isEmpty(actionName))) {
				intent.setAction(actionName);
			}
			// NEW_TASK is required to start an activity from a context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);

		}
	}

	public void init(String appkey, String appsecret) {
		AdConfig.setAppKey(appkey);
		AdConfig.setAppSecret(appsecret);
		ViewFactory.init(context);
		AdUrls.init(context);
        AdConfig.imageCacheDir = context.getCacheDir() + "/images";
        AdConfig.videoCacheDir = context.getCacheDir() + "/videos";
        File store = new File(AdConfig.videoCacheDir);
        // mkdir creates only the last path segment; the images directory is not created here.
        if (!store.exists() && !store.isDirectory()) {
        	store.mkdir();
        }
        AdRequester.init(context);
        AdViewManager.init(context);
        AdInfoStore.init(context);
        GalvizoSdk.setLogState(true);
        GalvizoSdk.init(context, "");
        // Runs last, after AdRequester.init has replaced the requester with one holding this
        // context.
        AdRequester.getInstance(context).requestCityIfNeeded();

	}
}
