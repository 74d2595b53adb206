/*
 * Stand-in for the log-posting SDK's callback, which no registry serves.
 */
package com.bravotra.sdk.networking;

import java.util.List;
import java.util.Map;

public interface AsyncCallback {
    void onComplete(int statusCode, Object response, Map<String, List<String>> headers);

    void onError(Exception e);
}
