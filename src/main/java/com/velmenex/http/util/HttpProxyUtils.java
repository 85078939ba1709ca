/*
 * Mirrors HttpUtils' get, post and postForm but routes each request through an HTTP proxy. Each
 * call derives a new client from the shared HttpUtils client with newBuilder. That keeps its
 * timeouts and leaves the shared client unchanged. The context argument is unused.
 */
package com.velmenex.http.util;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The calls of HttpUtils made through an HTTP proxy given as "host:port".
 */
public class HttpProxyUtils {

    static OkHttpClient client(String proxy) {
        int colon = proxy.lastIndexOf(':');
        String host = proxy.substring(0, colon);
        int port = Integer.parseInt(proxy.substring(colon + 1).trim());
        // createUnresolved skips the local DNS lookup and hands the host name to the proxy.
        return HttpUtils.client().newBuilder()
                .proxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host.trim(), port)))
                .build();
    }

    public static Response get(Context context, String url, String proxy) throws IOException {
        return HttpUtils.execute(client(proxy), new Request.Builder().url(url).build());
    }

    public static Response post(Context context, String url, RequestBody body, boolean unsafe,
                                String proxy) throws IOException {
        OkHttpClient client = client(proxy);
        // When the flag is set, HttpUtils.unsafe derives a further client from the proxied one,
        // and the proxy setting carries over.
        if (unsafe) {
            client = HttpUtils.unsafe(client);
        }
        return HttpUtils.execute(client, new Request.Builder().url(url).post(body).build());
    }

    public static Response postForm(Context context, String url,
                                    ArrayList<Pair<String, String>> pairs, boolean unsafe,
                                    String proxy) throws IOException {
        return post(context, url, HttpUtils.form(pairs), unsafe, proxy);
    }
}
