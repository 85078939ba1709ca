/*
 * Copies a string map into form pairs, starts an HttpTask POST to the url, and passes the response
 * body, or null, to the listener. doCancel targets the last task started.
 */
package com.velmenex.mobile.util;

import android.content.Context;
import android.util.Pair;

import com.velmenex.http.util.HttpListener;
import com.velmenex.http.util.HttpTask;

import java.util.ArrayList;
import java.util.Map;

/**
 * Posts a map as a form and hands the body (or null) to a ConfigInfoListener.
 */
public class ConfigInfoTask {
	/**
	 * Holds only the latest task. A second doRequest replaces it, so doCancel reaches only that
	 * one.
	 */
	private HttpTask mTask;

	public static ConfigInfoTask newInstance() {
		return new ConfigInfoTask();
	}

	public void doRequest(Context context, String url, Map<String, String> map, final ConfigInfoListener listener) {
		ArrayList<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			form.add(new Pair<String, String>(entry.getKey(), entry.getValue()));
		}
		mTask = new HttpTask(context);
		mTask.doPost(new HttpListener() {
			@Override
			public void onResponse(String response) {
				listener.onGotConfigInfo(response);
			}

			// A cancelled request never calls the ConfigInfoListener.
			@Override
			public void onCancelled() {
			}
		}, form, url);
	}

	public void doCancel() {
		if (mTask != null) {
			mTask.cancel(true);
		}
	}
}
