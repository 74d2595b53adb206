/*
 * Keeps one process-wide controller that listens for ad debug broadcasts and can switch the
 * staging setting. getInstance creates the single instance under the class lock and keeps only the
 * context that DeviceInfo derives from the first caller's argument. register installs the receiver
 * built from this instance for seven ad debug actions, accepting only senders that hold the DUMP
 * permission. unregister removes it again, and mIsRegistered keeps both calls idempotent.
 * configStagingOn writes MimoSdkConfig.USE_STAGING and relays the change as an analytics staging
 * broadcast.
 */
package com.xiaomi.ad.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.zeus.utils.device.DeviceInfo;
import com.xiaomi.ad.common.MimoSdkConfig;

public class DebugController {
    public static final String INTENT_AD_CONFIG = "com.xiaomi.ad.intent.AD_CONFIG";
    public static final String INTENT_ANALYTICS_STAGING_OFF = "com.xiaomi.analytics.intent.STAGING_OFF";
    public static final String INTENT_ANALYTICS_STAGING_ON = "com.xiaomi.analytics.intent.STAGING_ON";
    public static final String INTENT_DEBUG_OFF = "com.xiaomi.ad.intent.DEBUG_OFF";
    public static final String INTENT_DEBUG_ON = "com.xiaomi.ad.intent.DEBUG_ON";
    public static final String INTENT_MOCK_OFF = "com.xiaomi.ad.intent.MOCK_OFF";
    public static final String INTENT_MOCK_ON = "com.xiaomi.ad.intent.MOCK_ON";
    public static final String INTENT_STAGING_OFF = "com.xiaomi.ad.intent.STAGING_OFF";
    public static final String INTENT_STAGING_ON = "com.xiaomi.ad.intent.STAGING_ON";
    public static final String TAG = "Debugger";
    // Held by adb's shell and system apps, never by an ordinary app.
    private static final String SENDER_PERMISSION = "android.permission.DUMP";
    /**
     * Created lazily in getInstance; later calls return it unchanged and ignore their context
     * argument.
     */
    private static DebugController instance;
    /**
     * One receiver object per controller, so the same object that was registered is the one
     * unregistered.
     */
    private BroadcastReceiver mDebugReceiver = new DebugReceiver(this);
    private Context mContext;
    /**
     * Guards both directions, because Android's unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    private boolean mIsRegistered = false;

    private DebugController(Context context) {
        mContext = DeviceInfo.getApplicationContext(context);
    }

    public static DebugController getInstance(Context context) {
        synchronized (DebugController.class) {
            if (instance == null) {
                instance = new DebugController(context);
            }
            return instance;
        }
    }

    /**
     * Writes the flag before broadcasting, so USE_STAGING changes even if sending fails; true
     * sends the analytics STAGING_ON action and false sends STAGING_OFF, each with no receiver
     * permission.
     */
    final void configStagingOn(boolean enabled) {
        MimoSdkConfig.USE_STAGING = enabled;
        Intent intent;
        if (enabled) {
            intent = new Intent();
            intent.setAction(INTENT_ANALYTICS_STAGING_ON);
            mContext.sendBroadcast(intent);
            return;
        }
        intent = new Intent();
        intent.setAction(INTENT_ANALYTICS_STAGING_OFF);
        mContext.sendBroadcast(intent);
    }

    public void register() {
        if (!mIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(INTENT_DEBUG_ON);
            filter.addAction(INTENT_DEBUG_OFF);
            filter.addAction(INTENT_STAGING_ON);
            filter.addAction(INTENT_STAGING_OFF);
            filter.addAction(INTENT_AD_CONFIG);
            filter.addAction(INTENT_MOCK_ON);
            filter.addAction(INTENT_MOCK_OFF);
            // The permission argument limits who may send these actions; the null handler makes
            // onReceive run on the main thread.
            mContext.registerReceiver(this.mDebugReceiver, filter, SENDER_PERMISSION, null);
            mIsRegistered = true;
        }
    }

    public void unregister() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(this.mDebugReceiver);
            mIsRegistered = false;
        }
    }
}
