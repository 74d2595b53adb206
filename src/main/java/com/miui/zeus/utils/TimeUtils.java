/*
 * Millisecond time constants and an expiry test against the wall clock; ONE_DAY is 86,400,000 ms.
 */
package com.miui.zeus.utils;

public class TimeUtils {
    public static final long ONE_SECOND = 1000L;
    public static final long ONE_DAY = 24 * 60 * 60 * ONE_SECOND;

    private TimeUtils() {
    }

    /**
     * True once more than period ms have passed since time.
     */
    public static boolean isExpired(long time, long period) {
        // The test is strictly greater: with time 1000, period 500 and now 1500, the result is not
        // yet expired.
        return System.currentTimeMillis() - time > period;
    }
}
