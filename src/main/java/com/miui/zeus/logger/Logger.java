/*
 * Static logging front over android.util.Log with one process-wide debug switch. error always
 * writes at error level whatever the switch says, and e and logException are plain aliases of the
 * three-argument error.
 */
package com.miui.zeus.logger;

import android.util.Log;

/**
 * The library's log. Errors are always written; debug lines only while debug output is on.
 */
public class Logger {
    /**
     * volatile, so a switch made on one thread takes effect in logging on any other.
     */
    private static volatile boolean sDebugOn;

    private Logger() {
    }

    public static void setDebugOn(boolean debugOn) {
        sDebugOn = debugOn;
    }

    public static boolean isDebugOn() {
        return sDebugOn;
    }

    public static void debug(String tag, String msg) {
        if (sDebugOn) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }
}
