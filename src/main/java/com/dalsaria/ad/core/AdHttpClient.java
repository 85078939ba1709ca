/*
 * Runs HTTP requests with OkHttp on a background pool and answers an HttpCallback on the main
 * thread. get, post and download each build a Request and pick a Body reader. call executes the
 * request, reads the body only for a 2xx status, then posts either the result or the failure with
 * its status to the main looper. The pool and client are static and shared by all instances; each
 * instance has its own main-thread Handler.
 */
package com.dalsaria.ad.core;

import android.os.Handler;
import android.os.Looper;

import com.dalsaria.ad.http.HttpCallback;
import com.dalsaria.ad.http.HttpParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET, form POST and download in the background; the callback answers on the main thread.
 */
public class AdHttpClient {
    /**
     * At most three requests run at once across all instances; any further ones wait in the
     * executor's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Turns a successful response into the callback's result. It runs on the worker thread while
     * the response is still open.
     */
    private interface Body {
        Object read(Response response) throws IOException;
    }

    private void call(final Request request, final Body body, final HttpCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Throwable error = null;
                int status = 0;
                // try-with-resources closes the response after the body is read.
                try (Response response = CLIENT.newCall(request).execute()) {
                    // status stays 0 when execute throws, for example when there is no connection
                    // or a timeout occurs, so such failures reach onFailure with errorNo 0.
                    status = response.code();
                    if (response.isSuccessful()) {
                        result = body.read(response);
                    } else {
                        // A non-2xx status, such as 404, becomes IOException "HTTP 404" with
                        // errorNo 404, and the body is not read.
                        error = new IOException("HTTP " + status);
                    }
                } catch (IOException e) {
                    error = e;
                }
                // Copied into final locals so the posted Runnable can capture them.
                final Object answer = result;
                final Throwable failure = error;
                final int errorNo = status;
                // Every answer goes through the main looper, so callbacks may touch views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.onSuccess(answer);
                        } else {
                            callback.onFailure(failure, errorNo, failure.getMessage());
                        }
                    }
                });
            }
        });
    }

    private static final Body STRING = new Body() {
        @Override
        public Object read(Response response) throws IOException {
            // Reads the whole body into memory as one String.
            return response.body().string();
        }
    };

    public void get(String url, HttpCallback callback) {
        call(new Request.Builder().url(url).build(), STRING, callback);
    }

    public void post(String url, HttpParams params, HttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
            // Sends null values as empty strings, in the order HttpParams keeps them.
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        call(new Request.Builder().url(url).post(form.build()).build(), STRING, callback);
    }

    /** Downloads the body into the file at path; the callback gets that File. */
    public void download(String url, final String path, HttpCallback callback) {
        call(new Request.Builder().url(url).build(), new Body() {
            @Override
            public Object read(Response response) throws IOException {
                File file = new File(path);
                // Writes the body to path, replacing any file there. Both streams are closed
                // before the File is returned, so the callback sees the whole file.
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return file;
            }
        }, callback);
    }
}
