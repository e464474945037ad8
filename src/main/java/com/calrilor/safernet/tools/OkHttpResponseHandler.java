/*
 * Turns an OkHttp response or exception into a status, headers, body and optional error, and
 * passes them to one of two abstract onHandle overloads. With a Handler the call is posted to the
 * constructing thread's looper; otherwise it runs on the calling thread. Any status other than 200
 * counts as an error, even though the body is still read and delivered.
 */
package com.calrilor.safernet.tools;

import android.os.Handler;

import java.net.HttpURLConnection;

import okhttp3.Headers;
import okhttp3.Response;

public abstract class OkHttpResponseHandler {
    private Handler handler;

    public OkHttpResponseHandler() { }

    public OkHttpResponseHandler(boolean isUiThread) {
        if (isUiThread){
            // new Handler() binds to the current thread's Looper and throws if that thread has
            // none.
            handler = new Handler();
        }
    }

    public void doHandle(Exception ex) {
        // Every exception is reported as status 408 with no headers, whatever its cause.
        dispatch(HttpURLConnection.HTTP_CLIENT_TIMEOUT, new Header[0], ex.getMessage(), ex);
    }

    /**
     * A null response gives status 0, null headers and an empty body. Example: a 404 with body "x"
     * reaches onHandle(404, headers, "x", err) with err "http-code: 404, message: x". string()
     * reads the whole body and closes it.
     */
    public void doHandle(Response res) {
        int statusCode = 0;
        String body = "";
        Exception ex = null;
        Headers headers;
        Header[] headerArray = null;

        try {
            if (res == null) {
                throw new Exception("No response");
            }
            headers = res.headers();
            headerArray = new Header[headers.size()];
            for (int i = 0; i < headerArray.length; i++) {
                headerArray[i] = new Header(headers.name(i), headers.value(i));
            }
            statusCode = res.code();
            body = res.body().string();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("http-code: " + res.code() + ", message: " + body);
            }
        } catch (Exception e) {
            ex = e;
        }

        dispatch(statusCode, headerArray, body, ex);
    }

    private void dispatch(final int status, final Header[] headers, final String body, final Exception error) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    chooseHandler(status, headers, body, error);
                }
            });
        } else {
            chooseHandler(status, headers, body, error);
        }
    }

    private void chooseHandler(int status, Header[] headers, String body, Exception err) {
        if (err != null) {
            onHandle(status, headers, body, err);
        } else {
            onHandle(status, headers, body);
        }
    }

    public abstract void onHandle(int status, Header[] headers, String body);

    public abstract void onHandle(int status, Header[] headers, String body, Exception err);
}
