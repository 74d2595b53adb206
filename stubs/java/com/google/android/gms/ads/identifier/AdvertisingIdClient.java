/*
 * Stand-in for Google Play services' advertising-id client, an ad service that no registry here
 * serves. It answers the all-zero id that the service gives when ad tracking is limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    private static final String LIMITED_ID = "00000000-0000-0000-0000-000000000000";

    private AdvertisingIdClient() {
    }

    /**
     * Gives a fixed id and never throws; the Play services method blocks and may throw.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(LIMITED_ID);
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
