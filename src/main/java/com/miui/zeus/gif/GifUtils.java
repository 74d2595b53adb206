/*
 * Tells whether a path, file or stream holds GIF data by testing whether the first bytes start
 * with the three-character GIF signature. isGifPath checks that the file exists and hands it to
 * isGifFile. isGifFile opens the file, passes the stream to isGifStream, closes it afterwards and
 * returns false on any error.
 */
package com.miui.zeus.gif;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.io.FileUtils;
import com.miui.zeus.utils.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class GifUtils {
    private static final String GIF_HEADER = "GIF";
    private static final String TAG = "GifUtils";

    private GifUtils() {
    }

    public static boolean isGifPath(String path) {
        return FileUtils.isFileExists(path) && isGifFile(new File(path));
    }

    // Reads twice the header length and checks that the data starts with the GIF signature.
    public static boolean isGifStream(InputStream inputStream) throws Exception {
        // A null stream gives false.
        if (inputStream != null) {
            StringBuffer stringBuffer = new StringBuffer();
            int length = GIF_HEADER.length();
            for (int i = 0; i < length * 2; i++) {
                stringBuffer.append((char) inputStream.read());
            }
            // For example, a stream starting "GIF89a" gives "GIF89a", which starts with "GIF" and
            // returns true.
            if (stringBuffer.toString().startsWith(GIF_HEADER)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGifFile(File file) {
        boolean isGif = false;
        if (FileUtils.isFileExists(file)) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                isGif = isGifStream(inputStream);
            } catch (Exception e) {
                Logger.error(TAG, "Could not check if the file[" + file.getAbsolutePath() + "] is a gif.", e);
            } finally {
                StreamUtils.closeQuietly(inputStream);
            }
        }
        return isGif;
    }
}
