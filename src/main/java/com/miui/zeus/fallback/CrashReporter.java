/*
 * Passes a crash stack trace to the shared FallbackRecorder on a separate thread named
 * fallback-record, and blocks the caller until that thread ends.
 */
package com.miui.zeus.fallback;

import android.content.Context;

import com.miui.zeus.logger.Logger;

/**
 * Hands a recorded crash to FallbackRecorder. The recorder refuses the main thread and may sleep,
 * so it runs on a thread of its own, and record waits for it before the crash is passed on.
 */
class CrashReporter {
    private static final String TAG = "CrashReporter";

    private CrashReporter() {
    }

    static void record(Context context, final String stackTrace, final boolean isDebug) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FallbackRecorder recorder = FallbackRecorder.getInstance();
                recorder.setDebugOn(isDebug);
                recorder.onError(stackTrace);
            }
        }, "fallback-record");
        thread.start();
        try {
            // join makes record synchronous, so the recorder has finished before the caller
            // carries on; if the waiting thread is interrupted, the interruption is logged and
            // record returns while the worker may still be running.
            thread.join();
        } catch (InterruptedException e) {
            Logger.error(TAG, "record", e);
        }
    }
}
