/*
 * Produces a fresh random version-4 UUID string on every call; nothing is stored or reused.
 */
package com.miui.zeus.utils;

import java.util.UUID;

public class TriggerIdHelper {
    private TriggerIdHelper() {
    }

    /**
     * A new random id for each request.
     */
    public static String getTriggerId() {
        return UUID.randomUUID().toString();
    }
}
