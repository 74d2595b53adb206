/*
 * Builds JSON objects describing the device, the user's identifiers and an installed package, for
 * use as client information. buildClientInfo and buildGlobalClientInfo nest these under
 * deviceInfo, userInfo and applicationInfo. They differ only in the user section: one starts with
 * imei and the other with gaid, and both then pass through addCommonUserInfo. Each builder fills
 * its keys in order inside one try block. An exception is logged, and the partly filled object is
 * returned with the remaining keys missing.
 */
package com.miui.zeus.utils.clientInfo;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.SystemUtils;
import com.miui.zeus.utils.TriggerIdHelper;
import com.miui.zeus.utils.clientInfo.utils.AdvertisingIdHelper;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.network.NetworkUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientInfoHelper {
    private static final String TAG = "ClientInfoHelper";
    public static final String CONTEXT_KEY = "context";
    public static final String CLIENT_INFO_KEY = "clientInfo";
    public static final String DEVICE_INFO_KEY = "deviceInfo";
    public static final String USER_INFO_KEY = "userInfo";
    public static final String APPLICATION_INFO_KEY = "applicationInfo";
    private static final String COUNTRY_KEY = "country";
    private static final String CUSTOMIZATION_KEY = "customization";
    private static final String SERVICE_PROVIDER_KEY = "serviceProvider";
    private static final String CONNECTION_TYPE_KEY = "connectionType";
    private static final String IP_KEY = "ip";
    private static final String TRIGGER_ID_KEY = "triggerId";
    private static final String PLATFORM_KEY = "platform";
    private static final String PACKAGE_NAME_KEY = "packageName";
    private static final String VERSION_KEY = "version";
    public static final String AD_SDK_INFO_KEY = "adSdkInfo";
    public static final String IMP_REQUESTS_KEY = "impRequests";
    public static final String PLN_KEY = "pln";
    public static final String PLV_KEY = "plv";
    public static final String SV_KEY = "sv";
    public static final String JAV_KEY = "jav";
    private static final String SCREEN_WIDTH_KEY = "screenWidth";
    private static final String SCREEN_HEIGHT_KEY = "screenHeight";
    private static final String SCREEN_DENSITY_KEY = "screenDensity";
    private static final String MODEL_KEY = "model";
    private static final String DEVICE_KEY = "device";
    private static final String ANDROID_VERSION_KEY = "androidVersion";
    private static final String MIUI_VERSION_KEY = "miuiVersion";
    private static final String MIUI_VERSION_NAME_KEY = "miuiVersionName";
    private static final String BC_KEY = "bc";
    private static final String MAKE_KEY = "make";
    private static final String IS_INTER_KEY = "isInter";
    private static final String OS_KEY = "os";
    private static final String OS_ANDROID_VALUE = "android";
    private static final String IMEI_KEY = "imei";
    private static final String GAID_KEY = "gaid";
    private static final String MAC_KEY = "mac";
    private static final String ANDROID_ID_KEY = "androidId";
    private static final String AAID_KEY = "aaid";
    private static final String LOCALE_KEY = "locale";
    private static final String LANGUAGE_KEY = "language";

    /**
     * Private constructor, because the helper only has static members.
     */
    private ClientInfoHelper() {
    }

    /**
     * Returns null for a null context or an empty package name. Otherwise it returns platform,
     * packageName and version, stopping at the first failing put.
     */
    public static JSONObject buildPackageInfo(Context context, String packageName) {
        if (context == null) {
            return null;
        }
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PLATFORM_KEY, DeviceInfo.getPlatform());
            jsonObject.put(PACKAGE_NAME_KEY, packageName);
            jsonObject.put(VERSION_KEY, DeviceInfo.getAppVersion(context, packageName));
        } catch (Exception e) {
            Logger.e(TAG, "buildCommonApplicationInfo exception", e);
        }
        return jsonObject;
    }

    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SCREEN_WIDTH_KEY, DeviceInfo.getScreenWidth(context));
            jsonObject.put(SCREEN_HEIGHT_KEY, DeviceInfo.getScreenHeight(context));
            // The cast truncates toward zero, so a density of 2.75 is sent as 2.
            jsonObject.put(SCREEN_DENSITY_KEY, (int) DeviceInfo.getScreenDensity(context));
            jsonObject.put(MODEL_KEY, Build.MODEL);
            jsonObject.put(DEVICE_KEY, Build.DEVICE);
            jsonObject.put(ANDROID_VERSION_KEY, DeviceInfo.getAndroidVersion(context));
            jsonObject.put(MIUI_VERSION_KEY, DeviceInfo.getMiuiVersion());
            jsonObject.put(MIUI_VERSION_NAME_KEY, DeviceInfo.getMiuiVersionName());
            jsonObject.put(BC_KEY, SystemUtils.getBc());
            // Lower-casing with Locale.US keeps the result independent of the device's default
            // locale, for example a Turkish locale's dotless i.
            jsonObject.put(MAKE_KEY, Build.MANUFACTURER.toLowerCase(Locale.US));
            jsonObject.put(IS_INTER_KEY, SystemUtils.isInternational());
            jsonObject.put(OS_KEY, OS_ANDROID_VALUE);
        } catch (Exception e) {
            Logger.e(TAG, "buildDeviceInfo exception", e);
        }
        return jsonObject;
    }

    /**
     * If storing imei throws, the shared fields are skipped and only the object built so far is
     * returned.
     */
    public static JSONObject buildCommonUserInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(IMEI_KEY, DeviceInfo.getImei(context));
            return addCommonUserInfo(context, jsonObject);
        } catch (Exception e) {
            Logger.e(TAG, "buildCommonUserInfo exception", e);
            return jsonObject;
        }
    }

    /**
     * Same as the common variant, but the first field is gaid instead of imei.
     */
    public static JSONObject buildGlobalUserInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(GAID_KEY, AdvertisingIdHelper.getInstance().getGaid());
            return addCommonUserInfo(context, jsonObject);
        } catch (Exception e) {
            Logger.e(TAG, "buildGlobalUserInfo exception", e);
            return jsonObject;
        }
    }

    /**
     * Describes the calling application by its own package name, and returns null for a null
     * context.
     */
    public static JSONObject buildApplicationInfo(Context context) {
        return context == null ? null : buildPackageInfo(context, context.getPackageName());
    }

    /**
     * An applicationInfo value of null makes org.json's put drop that key instead of storing null.
     * JSONException from these puts is passed on to the caller.
     */
    public static JSONObject buildClientInfo(Context context) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(DEVICE_INFO_KEY, buildDeviceInfo(context));
        jsonObject.put(USER_INFO_KEY, buildCommonUserInfo(context));
        jsonObject.put(APPLICATION_INFO_KEY, buildApplicationInfo(context));
        return jsonObject;
    }

    /**
     * Differs from buildClientInfo only in using the global user info.
     */
    public static JSONObject buildGlobalClientInfo(Context context) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(DEVICE_INFO_KEY, buildDeviceInfo(context));
        jsonObject.put(USER_INFO_KEY, buildGlobalUserInfo(context));
        jsonObject.put(APPLICATION_INFO_KEY, buildApplicationInfo(context));
        return jsonObject;
    }

    /**
     * Adds the shared fields to the given object and returns that same object, overwriting any
     * keys of the same names. A getter returning null leaves its key absent. The first exception
     * stops the fields after it.
     */
    public static JSONObject addCommonUserInfo(Context context, JSONObject jsonObject) {
        try {
            jsonObject.put(MAC_KEY, DeviceInfo.getMac(context));
            jsonObject.put(ANDROID_ID_KEY, DeviceInfo.getAndroidId(context));
            jsonObject.put(AAID_KEY, SystemUtils.getAaid(context));
            jsonObject.put(LOCALE_KEY, DeviceInfo.getLocale());
            jsonObject.put(LANGUAGE_KEY, DeviceInfo.getLanguage());
            jsonObject.put(COUNTRY_KEY, DeviceInfo.getCountry());
            jsonObject.put(CUSTOMIZATION_KEY, DeviceInfo.getCustomization());
            jsonObject.put(CONNECTION_TYPE_KEY, NetworkUtils.getConnectionType(context));
            jsonObject.put(SERVICE_PROVIDER_KEY, NetworkUtils.getServiceProvider(context));
            jsonObject.put(IP_KEY, NetworkUtils.getIpAddress());
            jsonObject.put(TRIGGER_ID_KEY, TriggerIdHelper.getTriggerId());
        } catch (Exception e) {
            Logger.e(TAG, "buildCommonUserInfo exception", e);
        }
        return jsonObject;
    }
}
