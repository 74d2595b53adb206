/*
 * Reports an exception or a plain message, each under a tag and with a Context.
 */
package com.xiaomi.ad.common;

import android.content.Context;

public interface ITracker {
    void trackException(Context context, String tag, String message, Throwable throwable);

    void trackMessage(Context context, String tag, String message);
}
