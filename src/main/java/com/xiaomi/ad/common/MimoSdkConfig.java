/*
 * Holds process-wide switches for the staging server, mock data and SDK mode, and builds the path
 * of the plugin apk in the app's files dir.
 */
package com.xiaomi.ad.common;

import com.miui.zeus.utils.GlobalContext;

import java.io.File;

public class MimoSdkConfig {
    private static final String PLUGIN_APK = "mimo_plugin.apk";

    /**
     * These are not final because DebugReceiver changes them at run time from debug broadcasts.
     */
    public static boolean USE_STAGING = false;
    public static boolean USE_MOCK = false;
    /**
     * False in this build, where the plugin's classes are on the class path; true where they come
     * from the plugin apk.
     */
    public static boolean IS_SDK = false;

    private MimoSdkConfig() {
    }

    /**
     * The path of the plugin apk under the app's files dir.
     */
    public static String getPlugUpdateInfo() {
        return new File(GlobalContext.getApplicationContext().getFilesDir(), PLUGIN_APK).getAbsolutePath();
    }
}
