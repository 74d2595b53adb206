/*
 * Runs work on the main thread, inline when already there, so the runnable may finish before
 * runOnMainThread returns.
 */
package com.miui.zeus.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Runs at once when called on the main thread, else posts to the main looper.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
