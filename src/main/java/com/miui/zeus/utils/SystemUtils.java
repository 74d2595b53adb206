/*
 * Reads platform values through reflection and keeps a per-app random id in private
 * SharedPreferences named zeus_system. Each reflective lookup catches every failure, logs it and
 * returns a fixed fallback instead of throwing.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.zeus.logger.Logger;

import java.util.UUID;

public class SystemUtils {
    private static final String TAG = "SystemUtils";
    private static final String PREFS_NAME = "zeus_system";
    private static final String AAID_KEY = "aaid";

    private SystemUtils() {
    }

    /**
     * Reads a system property through reflection; any failure yields an empty string.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Logger.error(TAG, "getSystemProperty " + key, e);
            return "";
        }
    }

    /**
     * The build channel, from the system property ro.build.type (user, userdebug or eng).
     */
    public static String getBc() {
        return getSystemProperty("ro.build.type");
    }

    /**
     * miui.os.Build.IS_INTERNATIONAL_BUILD; false where the class or field is missing.
     */
    public static boolean isInternational() {
        try {
            Class<?> build = Class.forName("miui.os.Build");
            // get reads the static field; a null value fails unboxing inside the try and so also
            // yields false.
            return (Boolean) build.getField("IS_INTERNATIONAL_BUILD").get(build);
        } catch (Exception e) {
            Logger.error(TAG, "isInternational", e);
            return false;
        }
    }

    /**
     * The app's anonymous id: a random UUID made on first use and kept in SharedPreferences.
     */
    public static synchronized String getAaid(Context context) {
        // Class-level synchronized stops two threads in this process from each creating a
        // different id on first use.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String aaid = prefs.getString(AAID_KEY, null);
        if (aaid == null) {
            aaid = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new id for the next read.
            prefs.edit().putString(AAID_KEY, aaid).apply();
        }
        return aaid;
    }
}
