/*
 * Singleton that reads the Google advertising id from Play services.
 */
package com.miui.zeus.utils.clientInfo.utils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.GlobalContext;

public class AdvertisingIdHelper {
    private static final String TAG = "AdvertisingIdHelper";
    private static final AdvertisingIdHelper INSTANCE = new AdvertisingIdHelper();

    private AdvertisingIdHelper() {
    }

    public static AdvertisingIdHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The Google advertising id from Play services, or null when it can't be read.
     */
    public String getGaid() {
        try {
            // getAdvertisingIdInfo blocks on a service call and throws on the main thread, which
            // ends up here as null, so call it from a worker.
            return AdvertisingIdClient.getAdvertisingIdInfo(GlobalContext.getApplicationContext()).getId();
        } catch (Exception e) {
            Logger.error(TAG, "getGaid", e);
            return null;
        }
    }
}
