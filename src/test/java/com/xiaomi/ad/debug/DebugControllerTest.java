/*
 * Checks that the receiver of DebugController acts only on senders holding
 * android.permission.DUMP. It switches debug output and staging, forwards staging to analytics by
 * a further broadcast, and stops acting after unregister. A second test checks that PluginTracker
 * logs messages and exceptions under the TrackerImpl tag.
 */
package com.xiaomi.ad.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.miui.zeus.logger.Logger;
import com.xiaomi.ad.common.MimoSdkConfig;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugControllerTest {
    /**
     * Robolectric delivers broadcasts to registered receivers on the main looper. Idling it makes
     * onReceive run before the asserts that follow.
     */
    private static void broadcast(Application app, String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsSwitchDebugAndStaging() throws Exception {
        // The controller is a process singleton holding its first context: start afresh.
        Field instance = DebugController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The global flags are reset so that the checks start from off, whatever an earlier test
        // left behind.
        Logger.setDebugOn(false);
        MimoSdkConfig.USE_STAGING = false;
        Application app = RuntimeEnvironment.getApplication();
        DebugController controller = DebugController.getInstance(app);

        controller.register();
        // A sender without the debug permission, such as another app, switches nothing.
        broadcast(app, DebugController.INTENT_DEBUG_ON);
        assertFalse(Logger.isDebugOn());
        // Here the app is both sender and receiver, so granting it DUMP lets its own broadcasts
        // pass the check.
        shadowOf(app).grantPermissions("android.permission.DUMP");
        broadcast(app, DebugController.INTENT_DEBUG_ON);
        assertTrue(Logger.isDebugOn());
        broadcast(app, DebugController.INTENT_STAGING_ON);
        assertTrue(MimoSdkConfig.USE_STAGING);
        // getBroadcastIntents records every intent sent, so this finds the staging broadcast that
        // the controller sent on to analytics.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> DebugController.INTENT_ANALYTICS_STAGING_ON.equals(i.getAction())));

        controller.unregister();
        broadcast(app, DebugController.INTENT_DEBUG_OFF);
        // The flag is still on, because after unregister the OFF broadcast reaches no receiver.
        assertTrue(Logger.isDebugOn());
        Logger.setDebugOn(false);
    }

    @Test
    public void trackerReachesThePluginTracker() {
        Application app = RuntimeEnvironment.getApplication();
        PluginTracker.getInstance().trackMessage(app, "ad", "shown");
        PluginTracker.getInstance().trackException(app, "ad", "failed", new IllegalStateException("x"));
        // Entries are logged in call order as "message tag: text" and "exception tag: text". The
        // throwable does not appear in the text.
        assertEquals("message ad: shown", ShadowLog.getLogsForTag("TrackerImpl").get(0).msg);
        assertEquals("exception ad: failed", ShadowLog.getLogsForTag("TrackerImpl").get(1).msg);
    }
}
