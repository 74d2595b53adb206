/*
 * Image file decoding that yields null instead of throwing.
 */
package com.miui.zeus.utils.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miui.zeus.logger.Logger;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private BitmapUtils() {
    }

    /**
     * Decodes the image file, or returns null when it can't.
     */
    public static Bitmap getBitmap(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Throwable t) {
            Logger.error(TAG, "getBitmap " + path, t);
            return null;
        }
    }
}
