/*
 * Forwards exception and message tracking to a tracker class resolved by reflection at every call.
 * When MimoSdkConfig.IS_SDK is set, the class comes from a plugin loaded through the plugin
 * manager; otherwise it comes from the app's own class path. Each track call looks up the static
 * getInstance, invokes it, then calls the matching method on the result. Every failure is caught
 * and logged, so callers never see an exception from tracking.
 */
package com.xiaomi.ad.debug;

import android.content.Context;
import android.util.Log;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.pm.manager.IPlugin;
import com.miui.zeus.pm.manager.PluginFactory;
import com.xiaomi.ad.common.ITracker;
import com.xiaomi.ad.common.MimoSdkConfig;

public class PluginTracker implements ITracker {
    /**
     * Eager, stateless singleton.
     */
    private static final PluginTracker INSTANCE = new PluginTracker();
    private static final String TAG = "Tracker";
    private static final String TRACKER_CLASS_NAME = "com.miui.mimo.plugin.utils.TrackerImpl";

    private PluginTracker() {
    }

    /**
     * The context is unused. In SDK mode the plugin load blocks the caller, and a null plugin
     * yields a null class, which makes the caller's getMethod fail inside its catch.
     */
    private Class<?> loadTrackerClass(Context context) throws Exception {
        Class<?> clazz = null;
        IPlugin plugin;
        if (MimoSdkConfig.IS_SDK) {
            plugin = PluginFactory.getPluginManager().loadPluginBlocked(MimoSdkConfig.getPlugUpdateInfo());
            if (plugin != null) {
                clazz = plugin.getClassLoader().loadClass(TRACKER_CLASS_NAME);
            }
            return clazz;
        }
        clazz = Class.forName(TRACKER_CLASS_NAME);
        return clazz;
    }

    public static PluginTracker getInstance() {
        return INSTANCE;
    }

    @Override
    public void trackException(Context context, String tag, String message, Throwable throwable) {
        try {
            Class<?> trackerCls = loadTrackerClass(context);
            // getInstance is static, so invoke gets a null target.
            Object trackerClsInstance = trackerCls.getMethod("getInstance", new Class[0]).invoke(null);
            trackerCls.getMethod("trackException", new Class[] { Context.class, String.class, String.class, Throwable.class }).invoke(trackerClsInstance, new Object[] { context, tag, message, throwable });
        } catch (Throwable e) {
            // Catching Throwable covers a missing plugin, reflection errors and exceptions thrown
            // by the tracker; the log carries the original throwable's stack trace as text.
            Logger.logException(TAG, String.format("trackException exception, tag: %s, message: %s, exception: %s", new Object[]{tag, message, Log.getStackTraceString(throwable)}), e);
        }
    }

    @Override
    public void trackMessage(Context context, String tag, String message) {
        try {
            Class<?> trackerCls = loadTrackerClass(context);
            Object trackerClsInstance = trackerCls.getMethod("getInstance", new Class[0]).invoke(null);
            trackerCls.getMethod("trackMessage", new Class[] { Context.class, String.class, String.class }).invoke(trackerClsInstance, new Object[] { context, tag, message });
        } catch (Throwable e) {
            // Same fallback as trackException: log the tag and message together with the failure.
            Logger.logException(TAG, String.format("trackMessage exception, tag:%s, message:%s", new Object[]{tag, message}), e);
        }
    }
}
