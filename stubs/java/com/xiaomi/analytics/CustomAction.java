/*
 * Stand-in for the analytics client's custom action: a set of named parameters.
 */
package com.xiaomi.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAction {
    private final JSONObject mParams = new JSONObject();

    CustomAction() {
    }

    public CustomAction addParam(String key, String value) {
        return put(key, value);
    }

    public CustomAction addParam(String key, int value) {
        return put(key, value);
    }

    public CustomAction addParam(String key, long value) {
        return put(key, value);
    }

    private CustomAction put(String key, Object value) {
        try {
            mParams.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return this;
    }

    String toJSON() {
        return mParams.toString();
    }
}
