/*
 * Builds JSON log records about ad events and hands them to CrashCatcher.postToGrayLog. Each post
 * method first calls its matching getJSON overload, then passes the record along with a callback
 * that only writes a debug line. The exception variants reuse the same keys but carry the
 * exception text and its stack frames.
 */
package com.bravotra.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.bravotra.sdk.catchers.CrashCatcher;
import com.bravotra.sdk.networking.AsyncCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMobLogItem {

    /**
     * Six fixed event labels. Inside each method below, the short_message parameter shadows this
     * array, so those references mean the argument.
     */
    public static final String[] short_message = {
            "load()",
            "noFill",
            "onLoaded",
            "onError",
            "onShown",
            "onRequest"
    };

    /**
     * Any Throwable thrown while building the record, such as a NullPointerException from a null
     * pubId or context, is swallowed and the method returns null instead.
     */
    public static JSONObject getJSON(Context context, String id, String invh, String short_message, String facility, Bundle pubId) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            // A new WebView is created only to read its default user agent string.
            String ua = new WebView(context).getSettings().getUserAgentString();

            jsonObject.put("ua", ua);
            jsonObject.put("id", id);
            jsonObject.put("host", context.getPackageName());
            jsonObject.put("core", "Core_3.1.7");
            jsonObject.put("invh", invh);
            jsonObject.put("short_message", short_message);
            jsonObject.put("facility", facility);
            // Stores the Bundle's toString() text rather than its individual entries.
            jsonObject.put("pubId", pubId.toString());
            jsonObject.put("platform", "android");
        } catch (Throwable ignore) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Same keys as the plain overload, but "ua" holds e.toString() and "core" holds the stack
     * trace instead of the fixed version string. Each frame is formatted like "com.x.Foo,
     * Foo.java:42 >> bar()". A null e fails here and yields null.
     */
    public static JSONObject getJSON(Context context, String id, String invh, String short_message, String facility, Bundle pubId, Exception e) {
        JSONObject jsonObject;
        try {
            JSONArray jsonArray = new JSONArray();
            StackTraceElement[] elements = e.getStackTrace();
            for (StackTraceElement ste : elements) {
                String s = ste.getClassName() + ", " + ste.getFileName() + ":" + ste.getLineNumber() + " >> " + ste.getMethodName() + "()";
                jsonArray.put(s);
            }
            jsonObject = new JSONObject();

            jsonObject.put("ua", e.toString());
            jsonObject.put("id", id);
            jsonObject.put("host", context.getPackageName());
            jsonObject.put("core", jsonArray);
            jsonObject.put("invh", invh);
            jsonObject.put("short_message", short_message);
            jsonObject.put("facility", facility);
            jsonObject.put("pubId", pubId.toString());
            jsonObject.put("platform", "android");
        } catch (Throwable ignore) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * A null record from getJSON is passed to postToGrayLog unchanged. Any Throwable during the
     * post is caught and logged, so the caller never sees a failure.
     */
    public static void post(Context context, String id, String invh, String short_message, String facility, Bundle pubId, Exception exception) {
        try {
            JSONObject jsonObject = getJSON(context, id, invh, short_message, facility, pubId, exception);

            AsyncCallback asyncCallback = new AsyncCallback() {
                @Override
                public void onComplete(int statusCode, Object response, Map<String, List<String>> headers) {
                    Log.d("BravoTraBanner", "log complete");
                }

                @Override
                public void onError(Exception e) {
                    Log.d("BravoTraBanner", "log error");
                }

            };

            CrashCatcher.postToGrayLog(context, jsonObject, asyncCallback);
        } catch (Throwable t) {
            Log.d("BravoTraBanner", "send log failed: " + t.toString());
        }
    }

    /**
     * Same flow as the overload above, without stack trace details.
     */
    public static void post(Context context, String id, String invh, String short_message, String facility, Bundle pubId) {
        try {
            JSONObject jsonObject = getJSON(context, id, invh, short_message, facility, pubId);

            AsyncCallback asyncCallback = new AsyncCallback() {
                @Override
                public void onComplete(int statusCode, Object response, Map<String, List<String>> headers) {
                    Log.d("BravoTraBanner", "log complete");
                }

                @Override
                public void onError(Exception e) {
                    Log.d("BravoTraBanner", "log error");
                }

            };

            CrashCatcher.postToGrayLog(context, jsonObject, asyncCallback);
        } catch (Throwable t) {
            Log.d("BravoTraBanner", "send log failed: " + t.toString());
        }
    }

}
