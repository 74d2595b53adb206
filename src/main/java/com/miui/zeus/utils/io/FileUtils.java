/*
 * File helpers for deleting trees, checking existence and copying, plus setters that widen
 * permissions to other apps. copyFile logs a failure and returns false, while delete ignores
 * failures.
 */
package com.miui.zeus.utils.io;

import android.text.TextUtils;

import com.miui.zeus.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Makes the file readable by other apps.
     */
    public static void setFilePermissions(File file) {
        // ownerOnly false grants read to everyone, not just the owner.
        file.setReadable(true, false);
    }

    /**
     * Makes the folder readable and listable by other apps.
     */
    public static void setDirectoryPermissions(File dir) {
        dir.setReadable(true, false);
        // Execute on a folder is its search bit; others need it together with read to open
        // entries.
        dir.setExecutable(true, false);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) {
        if (file == null) {
            return;
        }
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static boolean isFileExists(String path) {
        // Null or empty paths count as missing, and so do folders.
        return !TextUtils.isEmpty(path) && isFileExists(new File(path));
    }

    public static boolean isFileExists(File file) {
        return file != null && file.exists() && file.isFile();
    }

    public static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Both streams are closed in finally whatever the outcome; a failed copy may leave a
            // partial target file.
            out.flush();
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "copyFile " + from + " to " + to, e);
            return false;
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }
}
