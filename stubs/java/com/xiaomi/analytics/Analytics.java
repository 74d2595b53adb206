/*
 * Stand-in for the analytics client's entry point, which no registry serves. Client extras are
 * read from the app's SharedPreferences file "analytics_client_extra" instead of the service.
 */
package com.xiaomi.analytics;

import android.content.Context;

public class Analytics {
    private static final String CLIENT_EXTRA_PREFS = "analytics_client_extra";
    private final Context mContext;

    private Analytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Analytics getInstance(Context context) {
        return new Analytics(context);
    }

    /**
     * The extra kept under key, or null when there is none.
     */
    public String getClientExtraSync(String key) {
        return mContext.getSharedPreferences(CLIENT_EXTRA_PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    public Tracker getTracker(String configKey) {
        return new Tracker(configKey);
    }
}
