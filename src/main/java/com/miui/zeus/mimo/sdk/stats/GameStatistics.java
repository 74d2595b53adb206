/*
 * Sends one usage ping for an app id as an HTTP GET to a fixed pixel URL, on a new background
 * thread. report starts a StatisticsThread, which builds a URL-encoded query from the app id, a
 * hashed device identifier, the host app's version code and a pipe-separated device description.
 * The thread then reads the response code and logs any status other than 200. Failures while
 * building each field are caught and become an empty or placeholder value, so they do not abort
 * the report.
 */
package com.miui.zeus.mimo.sdk.stats;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.miui.zeus.logger.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class GameStatistics {
    private static final String PIXEL_URL = "https://stats.example/1px.gif";
    private static final String TAG = "GameStatistics";

    public static void report(Context context, String appId) {
        // Each call starts a new thread; repeated calls send repeated pings.
        new StatisticsThread(context, appId).start();
    }

    /**
     * Sends one GET of the pixel with the app id, hashed device id, version code and device info.
     */
    static class StatisticsThread extends Thread {
        private final Context context;
        private final String appId;

        StatisticsThread(Context context, String appId) {
            super(TAG);
            this.context = context;
            this.appId = appId;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                // String.valueOf turns a null appId into the text "null". Every value is
                // URL-encoded as UTF-8 before it is joined.
                String query = "appId=" + URLEncoder.encode(String.valueOf(appId), "UTF-8")
                        + "&deviceId=" + URLEncoder.encode(getDeviceId(context), "UTF-8")
                        + "&versionCode=" + URLEncoder.encode(getAppVersionCode(context), "UTF-8")
                        + "&deviceInfo=" + URLEncoder.encode(getDeviceInfo(), "UTF-8");
                connection = (HttpURLConnection) new URL(PIXEL_URL + "?" + query).openConnection();
                // getResponseCode is what actually sends the request; the response body is never
                // read.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    Logger.error(TAG, "report failed, status: " + status);
                }
            } catch (Exception e) {
                Logger.error(TAG, "report e : ", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    static String getDeviceId(Context context) {
        String hashDeviceId = "";
        try {
            // Tablets, as told by the IS_TABLET field, hash the Wi-Fi MAC address, while other
            // devices hash the telephony device id. A null or empty MAC leaves the id empty, and
            // any exception on either path also returns the empty string.
            if (isPad()) {
                String wifiMacAddress = getWifiMacAddress(context);
                if (!TextUtils.isEmpty(wifiMacAddress)) {
                    hashDeviceId = sha1Base64(wifiMacAddress);
                }
            } else {
                hashDeviceId = getHashedDeviceId(context);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getDeviceId e : ", e);
        }
        return hashDeviceId;
    }

    private static String getWifiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                String mac = connectionInfo.getMacAddress();
                if (mac != null) {
                    return mac;
                }
            }
        }
        return null;
    }

    private static String getHashedDeviceId(Context context) {
        // A null device id makes text.getBytes throw inside sha1Base64, which catches it and
        // returns the empty string.
        return sha1Base64(getTelephonyDeviceId(context));
    }

    private static String getTelephonyDeviceId(Context context) {
        // A SecurityException or a null service here is not handled locally and is caught by
        // getDeviceId.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    static String getAppVersionCode(Context context) {
        String versioncode;
        try {
            // Reads the host package's own versionCode; any failure gives the text "unknown".
            versioncode = String.valueOf(context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode);
        } catch (Exception e) {
            versioncode = "unknown";
            Logger.error(TAG, "getAppVersionCode e : ", e);
        }
        return versioncode;
    }

    private static String getSystemProperty(String key) {
        try {
            // Uses reflection to reach SystemProperties.get; any failure logs and returns the
            // empty string.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Logger.error(TAG, "getSystemProperties e : ", e);
            return "";
        }
    }

    private static String sha1Base64(String text) {
        String sha1;
        try {
            // getBytes uses the platform default charset, so the same text could hash differently
            // under another default.
            byte[] textBytes = MessageDigest.getInstance("SHA1").digest(text.getBytes());
            // The 20-byte SHA-1 digest encodes to 28 characters, of which only the first 16 are
            // kept.
            sha1 = Base64.encodeToString(textBytes, Base64.URL_SAFE).substring(0, 16);
        } catch (Exception e) {
            Logger.error(TAG, "SHA1 e : ", e);
            sha1 = "";
        }
        return sha1;
    }

    static String getDeviceInfo() {
        StringBuffer deviceInfo = new StringBuffer();
        // Joins six values with "|" in this order: manufacturer, model, release, display id, SDK
        // level and device.
        deviceInfo.append(getSystemProperty("ro.product.manufacturer")).append("|").append(Build.MODEL).append("|").append(getSystemProperty("ro.build.version.release"))
                .append("|").append(getSystemProperty("ro.build.display.id")).append("|").append(getSystemProperty("ro.build.version.sdk")).append("|")
                .append(getSystemProperty("ro.product.device"));
        return deviceInfo.toString();
    }

    private static boolean isPad() {
        try {
            Class<?> build = Class.forName("miui.os.Build");
            // IS_TABLET is read as a static field, so the object argument to get is ignored. If
            // the class or field is missing, the exception path returns false and the phone branch
            // is used.
            return (Boolean) build.getField("IS_TABLET").get(build);
        } catch (Exception e) {
            Logger.error(TAG, "isPad e : ", e);
            return false;
        }
    }
}
