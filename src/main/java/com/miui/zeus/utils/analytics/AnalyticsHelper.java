/*
 * Forwards a custom action to the analytics library's tracker for a config key, using the
 * Application found by GlobalContext.
 */
package com.miui.zeus.utils.analytics;

import com.miui.zeus.utils.GlobalContext;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.CustomAction;

public class AnalyticsHelper {
    private AnalyticsHelper() {
    }

    /**
     * Hands the action to the analytics tracker kept under configKey.
     */
    public static void trackAction(CustomAction action, String configKey) {
        Analytics.getInstance(GlobalContext.getApplicationContext()).getTracker(configKey).track(action);
    }
}
