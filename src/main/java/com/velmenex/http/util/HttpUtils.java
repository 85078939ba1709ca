/*
 * Wraps okhttp for blocking calls. One lazily built shared client (10 s connect, 30 s read) serves
 * plain gets and posts. Per-call clients are derived from it with newBuilder when a request needs
 * other TLS handling. form turns name/value pairs into a url-encoded body. execute runs a request
 * synchronously and returns the Response, which the caller must close. No method uses the context
 * argument.
 */
package com.velmenex.http.util;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls through okhttp, made from HttpTask's background thread.
 */
public class HttpUtils {
    private static OkHttpClient sClient;

    /**
     * Synchronized so that concurrent first calls build only one client; later calls return the
     * cached instance.
     */
    static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /**
     * A client like the given one that accepts any TLS certificate and host name.
     */
    static OkHttpClient unsafe(OkHttpClient client) {
        try {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            return client.newBuilder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static FormBody form(ArrayList<Pair<String, String>> pairs) {
        FormBody.Builder builder = new FormBody.Builder();
        // A null list yields an empty form body instead of an exception.
        if (pairs != null) {
            for (Pair<String, String> pair : pairs) {
                // A null value is sent as an empty string, so the form never carries a null value.
                builder.add(pair.first, pair.second == null ? "" : pair.second);
            }
        }
        return builder.build();
    }

    static Response execute(OkHttpClient client, Request request) throws IOException {
        // Throws IOException on network failure. A non-2xx status still returns a Response, so
        // callers must check the code.
        return client.newCall(request).execute();
    }

    public static Response get(Context context, String url) throws IOException {
        return execute(client(), new Request.Builder().url(url).build());
    }

    public static Response post(Context context, String url, RequestBody body, boolean unsafe)
            throws IOException {
        // When the flag is true, a per-call client is derived from the shared one; the shared
        // client itself is never altered.
        OkHttpClient client = unsafe ? unsafe(client()) : client();
        return execute(client, new Request.Builder().url(url).post(body).build());
    }

    public static Response postForm(Context context, String url,
                                    ArrayList<Pair<String, String>> pairs, boolean unsafe)
            throws IOException {
        return post(context, url, form(pairs), unsafe);
    }
}
