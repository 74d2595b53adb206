/*
 * The contract a host app sees for the crash fallback: setup with a Context, two keyword lists, a
 * debug switch and a query for a recorded version.
 */
package com.miui.zeus.fallback;

import android.content.Context;

/**
 * What a host app calls on the crash hook.
 */
public interface FallbackCallback {
    boolean hasRecordedVersion();

    void init(Context context);

    void addKeyword(String keyword);

    void addFilterKeyword(String keyword);

    void setDebugOn(boolean isDebug);
}
