// Stand-in for the outside ad monitoring SDK: requests the tracking URL off the main thread.
// Not the SDK itself.
package com.miaozhen.mzmonitor;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

public class MZMonitor {
    public static void adTrack(Context context, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
