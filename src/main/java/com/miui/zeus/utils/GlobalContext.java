/*
 * Process-wide helpers that need no caller state: the current Application, found by reflection,
 * and one background Handler started on first use.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.miui.zeus.logger.Logger;

public class GlobalContext {
    private static final String TAG = "GlobalContext";
    private static Handler sWorkHandler;

    private GlobalContext() {
    }

    /**
     * The process's Application, read from the hidden ActivityThread.currentApplication(), so no
     * host has to hand it in.
     */
    public static Context getApplicationContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Logger.error(TAG, "getApplicationContext", e);
            // Any reflection failure gives null rather than an exception, so callers may receive
            // null.
            return null;
        }
    }

    /**
     * One background thread, started on first use and shared by the library.
     */
    public static synchronized Handler getWorkHandler() {
        // synchronized stops two first callers from starting two threads; the thread is never
        // quit, so the handler lives as long as the process.
        if (sWorkHandler == null) {
            HandlerThread thread = new HandlerThread("zeus-work");
            thread.start();
            sWorkHandler = new Handler(thread.getLooper());
        }
        return sWorkHandler;
    }
}
