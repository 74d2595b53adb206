/*
 * Turns an apk path into an IPlugin that wraps a DexClassLoader, caching it by path so every later
 * call returns the same instance.
 */
package com.miui.zeus.pm.manager;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads plugin apks, one class loader per path.
 */
public class PluginManager {
    /**
     * Keyed by the exact path string, so two spellings of one file get two loaders; entries are
     * never removed.
     */
    private final Map<String, IPlugin> plugins = new HashMap<String, IPlugin>();

    PluginManager() {
    }

    /**
     * Loads the plugin apk at apkPath, or returns null when the file is missing.
     */
    public synchronized IPlugin loadPluginBlocked(String apkPath) {
        IPlugin plugin = plugins.get(apkPath);
        if (plugin == null) {
            File apk = new File(apkPath);
            // A missing file is not cached, so a later call tries again once the file exists.
            if (!apk.isFile()) {
                return null;
            }
            // Optimised dex output goes into the apk's own folder; the parent is this library's
            // loader, so plugin classes can see the library's classes.
            final ClassLoader loader = new DexClassLoader(apkPath, apk.getParent(), null,
                    PluginManager.class.getClassLoader());
            plugin = new IPlugin() {
                @Override
                public ClassLoader getClassLoader() {
                    return loader;
                }
            };
            plugins.put(apkPath, plugin);
        }
        return plugin;
    }
}
