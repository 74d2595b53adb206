/*
 * Holds the single PluginManager for the process, created when this class loads.
 */
package com.miui.zeus.pm.manager;

public class PluginFactory {
    private static final PluginManager PLUGIN_MANAGER = new PluginManager();

    private PluginFactory() {
    }

    public static PluginManager getPluginManager() {
        return PLUGIN_MANAGER;
    }
}
