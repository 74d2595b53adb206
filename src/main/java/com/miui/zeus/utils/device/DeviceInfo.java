/*
 * Static readers for device, locale and app facts: display metrics, Android and system versions,
 * telephony and Wi-Fi identifiers, and package versions. Calls that can fail through a missing
 * package, permission or service catch the failure, log it and return -1 or null. System versions
 * come as strings from SystemUtils, so a failed read there yields an empty string.
 */
package com.miui.zeus.utils.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.SystemUtils;

import java.util.Locale;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static final String PLATFORM = "android";

    private DeviceInfo() {
    }

    /**
     * Throws IllegalStateException when the calling thread runs the main looper, to guard blocking
     * work.
     */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can not be called on the main thread");
        }
    }

    /**
     * This app's versionCode, or -1 when the package info can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 reads only the basic package info; versionCode is the integer version.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.error(TAG, "getVersionCode", e);
            return -1;
        }
    }

    public static Context getApplicationContext(Context context) {
        // Falls back to the given context when it has no application context, so a non-null input
        // never gives null.
        Context applicationContext = context.getApplicationContext();
        return applicationContext == null ? context : applicationContext;
    }

    public static String getPlatform() {
        return PLATFORM;
    }

    /**
     * The versionName of the given package, or null when it is not installed.
     */
    public static String getAppVersion(Context context, String packageName) {
        try {
            // Unlike getVersionCode, this looks up any package; a missing one throws
            // NameNotFoundException, which is logged and turned into null.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            Logger.error(TAG, "getAppVersion", e);
            return null;
        }
    }

    public static int getScreenWidth(Context context) {
        // Pixels of the current display in its current orientation, so width and height swap on
        // rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenDensity(Context context) {
        // Scale factor relative to 160 dpi; for example, a 480 dpi screen gives 3.0.
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getAndroidVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getMiuiVersion() {
        return SystemUtils.getSystemProperty("ro.miui.ui.version.code");
    }

    public static String getMiuiVersionName() {
        return SystemUtils.getSystemProperty("ro.miui.ui.version.name");
    }

    /**
     * The telephony device id; null without the phone-state permission.
     */
    public static String getImei(Context context) {
        try {
            // Without the permission the call throws SecurityException, which is caught like any
            // other failure.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            Logger.error(TAG, "getImei", e);
            return null;
        }
    }

    public static String getMac(Context context) {
        try {
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // WifiInfo may be null; both that case and a thrown failure give null.
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            Logger.error(TAG, "getMac", e);
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        // Read straight from secure settings with no exception handling, unlike the other
        // identifiers here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLocale() {
        // Locale.toString joins language and country with an underscore, for example en_US.
        return Locale.getDefault().toString();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The device's customised region, from the system property ro.miui.customized.region.
     */
    public static String getCustomization() {
        return SystemUtils.getSystemProperty("ro.miui.customized.region");
    }
}
