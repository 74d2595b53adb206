/*
 * Stand-in for the analytics client's action factory.
 */
package com.xiaomi.analytics;

public class Actions {
    private Actions() {
    }

    public static CustomAction newCustomAction() {
        return new CustomAction();
    }
}
