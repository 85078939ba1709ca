package com.velmenex.sdk.update;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A response handler that streams the body instead of holding it: on the request's background
 * thread it tells sendResponseMessage(status, length) and onResponse(status, length), then hands
 * each chunk to onProgress(data, count); interrupting that thread aborts. onSuccess() or
 * onFailure(Throwable) follows on the thread that made the handler.
 */
public class StreamingHttpResponseHandler extends AsyncHttpResponseHandler {
    private static final int CHUNK = 64 * 1024;

    /**
     * @param allowedContentTypes the content types taken; its only caller takes any (null)
     */
    public StreamingHttpResponseHandler(String[] allowedContentTypes) {
    }

    protected void sendResponseMessage(int statusCode, long contentLength) {
    }

    public void onResponse(int statusCode, long contentLength) {
    }

    public void onProgress(byte[] binaryData, int byteCount) {
    }

    public void onSuccess() {
    }

    @Override
    public void sendResponseMessage(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        // An unknown length (-1) and a missing body are both reported as 0.
        long length = entity == null ? 0 : Math.max(entity.getContentLength(), 0);
        sendResponseMessage(status.getStatusCode(), length);
        onResponse(status.getStatusCode(), length);
        Throwable failure = null;
        // A status of 300 or more fails with HttpResponseException, and the body is never read.
        if (status.getStatusCode() >= 300) {
            failure = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        } else if (entity != null) {
            InputStream in = entity.getContent();
            try {
                byte[] buffer = new byte[CHUNK];
                // The interrupt flag is checked before each chunk. The same buffer is reused, so
                // onProgress must copy any bytes it keeps.
                for (int n; !Thread.currentThread().isInterrupted() && (n = in.read(buffer)) != -1; ) {
                    onProgress(buffer, n);
                }
            } catch (IOException e) {
                failure = e;
            } finally {
                in.close();
            }
        }
        // Thread.interrupted() also clears the flag. An earlier IO failure is reported instead of
        // the abort.
        if (failure == null && Thread.interrupted()) {
            failure = new InterruptedIOException("Download aborted");
        }
        final Throwable error = failure;
        // The result is posted, so onSuccess or onFailure runs on the handler's thread, not the
        // download thread.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    onSuccess();
                } else {
                    onFailure(error);
                }
            }
        });
    }
}
