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

/**
 * Builds the JSON sections of client info. The builders log failures and return what was filled so
 * far instead of throwing, so a section may lack its later keys.
 */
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

    private ClientInfoHelper() {
    }

    /**
     * Null when the context is null or the package name is empty.
     */
    public static JSONObject buildPackageInfo(Context context, String str) {
        if (context == null) {
            return null;
        }
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(PLATFORM_KEY, DeviceInfo.getPlatform());
            jSONObject.put(PACKAGE_NAME_KEY, str);
            jSONObject.put(VERSION_KEY, DeviceInfo.getAppVersion(context, str));
        } catch (Exception e) {
            Logger.e(TAG, "buildCommonApplicationInfo exception", e);
        }
        return jSONObject;
    }

    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(SCREEN_WIDTH_KEY, DeviceInfo.getScreenWidth(context));
            jSONObject.put(SCREEN_HEIGHT_KEY, DeviceInfo.getScreenHeight(context));
            // Density is truncated, e.g. 2.75 becomes 2.
            jSONObject.put(SCREEN_DENSITY_KEY, (int) DeviceInfo.getScreenDensity(context));
            jSONObject.put(MODEL_KEY, Build.MODEL);
            jSONObject.put(DEVICE_KEY, Build.DEVICE);
            jSONObject.put(ANDROID_VERSION_KEY, DeviceInfo.getAndroidVersion(context));
            jSONObject.put(MIUI_VERSION_KEY, DeviceInfo.getMiuiVersion());
            jSONObject.put(MIUI_VERSION_NAME_KEY, DeviceInfo.getMiuiVersionName());
            jSONObject.put(BC_KEY, SystemUtils.getBc());
            // Locale.US keeps the lowercasing fixed whatever the device locale; Turkish rules, for
            // example, would turn "I" into a dotless i.
            jSONObject.put(MAKE_KEY, Build.MANUFACTURER.toLowerCase(Locale.US));
            jSONObject.put(IS_INTER_KEY, SystemUtils.isInternational());
            jSONObject.put(OS_KEY, OS_ANDROID_VALUE);
        } catch (Exception e) {
            Logger.e(TAG, "buildDeviceInfo exception", e);
        }
        return jSONObject;
    }

    /**
     * Carries imei plus the common fields. The global variant carries gaid instead of imei.
     */
    public static JSONObject buildCommonUserInfo(Context context) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(IMEI_KEY, DeviceInfo.getImei(context));
            // If the imei step throws, the common fields are skipped and the object comes back
            // without them.
            return addCommonUserInfo(context, jSONObject);
        } catch (Exception e) {
            Logger.e(TAG, "buildCommonUserInfo exception", e);
            return jSONObject;
        }
    }

    public static JSONObject buildGlobalUserInfo(Context context) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(GAID_KEY, AdvertisingIdHelper.getInstance().getGaid());
            return addCommonUserInfo(context, jSONObject);
        } catch (Exception e) {
            Logger.e(TAG, "buildGlobalUserInfo exception", e);
            return jSONObject;
        }
    }

    public static JSONObject buildApplicationInfo(Context context) {
        return context == null ? null : buildPackageInfo(context, context.getPackageName());
    }

    /**
     * JSONObject.put with a null value removes the key, so applicationInfo is left out when the
     * context is null.
     */
    public static JSONObject buildClientInfo(Context context) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(DEVICE_INFO_KEY, buildDeviceInfo(context));
        jSONObject.put(USER_INFO_KEY, buildCommonUserInfo(context));
        jSONObject.put(APPLICATION_INFO_KEY, buildApplicationInfo(context));
        return jSONObject;
    }

    /**
     * Same layout as buildClientInfo, but with the global user info.
     */
    public static JSONObject buildGlobalClientInfo(Context context) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(DEVICE_INFO_KEY, buildDeviceInfo(context));
        jSONObject.put(USER_INFO_KEY, buildGlobalUserInfo(context));
        jSONObject.put(APPLICATION_INFO_KEY, buildApplicationInfo(context));
        return jSONObject;
    }

    /**
     * Fills and returns the object passed in. Keys whose getter returns null stay absent, since
     * org.json's put drops null values. A throw stops at that key and keeps the earlier ones.
     */
    public static JSONObject addCommonUserInfo(Context context, JSONObject jSONObject) {
        try {
            jSONObject.put(MAC_KEY, DeviceInfo.getMac(context));
            jSONObject.put(ANDROID_ID_KEY, DeviceInfo.getAndroidId(context));
            jSONObject.put(AAID_KEY, SystemUtils.getAaid(context));
            jSONObject.put(LOCALE_KEY, DeviceInfo.getLocale());
            jSONObject.put(LANGUAGE_KEY, DeviceInfo.getLanguage());
            jSONObject.put(COUNTRY_KEY, DeviceInfo.getCountry());
            jSONObject.put(CUSTOMIZATION_KEY, DeviceInfo.getCustomization());
            jSONObject.put(CONNECTION_TYPE_KEY, NetworkUtils.getConnectionType(context));
            jSONObject.put(SERVICE_PROVIDER_KEY, NetworkUtils.getServiceProvider(context));
            jSONObject.put(IP_KEY, NetworkUtils.getIpAddress());
            jSONObject.put(TRIGGER_ID_KEY, TriggerIdHelper.getTriggerId());
        } catch (Exception e) {
            Logger.e(TAG, "buildCommonUserInfo exception", e);
        }
        return jSONObject;
    }
}
