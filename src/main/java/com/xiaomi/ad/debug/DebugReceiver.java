/*
 * Maps each debug broadcast action to one switch: logger debug output, the staging server through
 * the controller, or the mock flag. The config action only logs the three current values, and any
 * other action does nothing.
 */
package com.xiaomi.ad.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miui.zeus.logger.Logger;
import com.xiaomi.ad.common.MimoSdkConfig;

/**
 * Switches debug output, the staging server and mock data by broadcast.
 */
class DebugReceiver extends BroadcastReceiver {
    /**
     * Staging goes through the controller rather than the flag directly. DebugControllerTest shows
     * that the controller also sends INTENT_ANALYTICS_STAGING_ON onward.
     */
    private final DebugController mController;

    DebugReceiver(DebugController controller) {
        mController = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each comparison puts the constant first, so a null action fails every branch and the
        // broadcast is ignored.
        String action = intent.getAction();
        if (DebugController.INTENT_DEBUG_ON.equals(action)) {
            Logger.setDebugOn(true);
        } else if (DebugController.INTENT_DEBUG_OFF.equals(action)) {
            Logger.setDebugOn(false);
        } else if (DebugController.INTENT_STAGING_ON.equals(action)) {
            mController.configStagingOn(true);
        } else if (DebugController.INTENT_STAGING_OFF.equals(action)) {
            mController.configStagingOn(false);
        } else if (DebugController.INTENT_MOCK_ON.equals(action)) {
            MimoSdkConfig.USE_MOCK = true;
        } else if (DebugController.INTENT_MOCK_OFF.equals(action)) {
            MimoSdkConfig.USE_MOCK = false;
        } else if (DebugController.INTENT_AD_CONFIG.equals(action)) {
            Log.i(DebugController.TAG, "debug: " + Logger.isDebugOn() + ", staging: "
                    + MimoSdkConfig.USE_STAGING + ", mock: " + MimoSdkConfig.USE_MOCK);
        }
    }
}
