/*
 * Stand-in for the analytics client's tracker: each tracked action is written to the log as one
 * JSON line, tag "Analytics", instead of being sent to the service.
 */
package com.xiaomi.analytics;

import android.util.Log;

public class Tracker {
    private static final String TAG = "Analytics";
    private final String mConfigKey;

    Tracker(String configKey) {
        mConfigKey = configKey;
    }

    public void track(CustomAction action) {
        Log.i(TAG, mConfigKey + " " + action.toJSON());
    }
}
