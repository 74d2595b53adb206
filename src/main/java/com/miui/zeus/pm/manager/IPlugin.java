/*
 * One loaded plugin, exposing the class loader its classes come from.
 */
package com.miui.zeus.pm.manager;

/**
 * A loaded plugin apk.
 */
public interface IPlugin {
    ClassLoader getClassLoader();
}
