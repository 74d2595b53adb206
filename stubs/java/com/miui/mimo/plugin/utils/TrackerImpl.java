/*
 * Stand-in for the ad plugin's tracker, which PluginTracker loads by name: each event is written
 * to the log instead of the plugin's reporting service.
 */
package com.miui.mimo.plugin.utils;

import android.content.Context;
import android.util.Log;

public class TrackerImpl {
    private static final String TAG = "TrackerImpl";
    private static final TrackerImpl INSTANCE = new TrackerImpl();

    public static TrackerImpl getInstance() {
        return INSTANCE;
    }

    public void trackException(Context context, String tag, String message, Throwable throwable) {
        Log.i(TAG, "exception " + tag + ": " + message, throwable);
    }

    public void trackMessage(Context context, String tag, String message) {
        Log.i(TAG, "message " + tag + ": " + message);
    }
}
