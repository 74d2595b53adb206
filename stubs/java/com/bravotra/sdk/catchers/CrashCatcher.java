/*
 * Stand-in for the log-posting SDK, which no registry serves: posts a log entry as JSON to a
 * Graylog GELF HTTP input. The URL is the system property graylog.url, by default
 * http://localhost:12201/gelf (stubs/GelfServer.java answers there).
 */
package com.bravotra.sdk.catchers;

import android.content.Context;

import com.bravotra.sdk.networking.AsyncCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CrashCatcher {
    private static final String DEFAULT_URL = "http://localhost:12201/gelf";

    private CrashCatcher() {
    }

    /**
     * Sends on a background thread, then calls onComplete with the status, body and headers, or
     * onError when the entry is null or the send fails.
     */
    public static void postToGrayLog(Context context, final JSONObject entry, final AsyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (entry == null) {
                        throw new IllegalArgumentException("log entry is null");
                    }
                    URL url = new URL(System.getProperty("graylog.url", DEFAULT_URL));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(entry.toString().getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            body.write(buffer, 0, count);
                        }
                        in.close();
                    }
                    callback.onComplete(status, body.toString("UTF-8"), connection.getHeaderFields());
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }, "graylog-post").start();
    }
}
