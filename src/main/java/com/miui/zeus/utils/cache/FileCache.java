/*
 * Keeps cached data as files in one directory, each named by the unsigned 32-bit value of its
 * key's hashCode, so keys with equal hash codes share a file. put writes bytes, and putFile moves
 * in a prepared file. Both stamp the entry's modification time and then trim the directory. get
 * returns an entry's path and refreshes its modification time. Trimming deletes half the files,
 * ordered by CacheFileComparator, whenever the count exceeds maxCount. The public methods that
 * touch the directory, other than copyToCache, lock on the instance.
 */
package com.miui.zeus.utils.cache;

import android.text.TextUtils;

import com.miui.zeus.utils.io.FileUtils;

import java.io.File;
import java.util.Arrays;

public class FileCache {

    private String directory;
    private int maxCount;

    public FileCache(String directory, int maxCount) {
        this.directory = directory;
        if (this.directory != null) {
            if (!this.directory.endsWith("/")) {
                this.directory += "/";
            }
        }
        // Clamps the limit to 0..100. For example, 250 becomes 100 and -5 becomes 0. With 0, any
        // non-empty directory triggers eviction on the next put.
        this.maxCount = Math.min(100, Math.max(0, maxCount));
    }

    /**
     * Returns null for a null or empty key, because hashKey gives null for an empty key. Otherwise
     * it returns the directory, which already ends with a slash, followed by the hashed name.
     */
    private String keyToPath(String key) {
        if (key == null) {
            return null;
        }
        String hashKey = hashKey(key);
        if (TextUtils.isEmpty(hashKey)) {
            return null;
        }
        return this.directory + hashKey;
    }

    public static String hashKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Masking with 0xFFFFFFFF as a long yields the hash's unsigned value, so the name never
        // carries a minus sign. For example, a hashCode of -1 becomes 4294967295.
        return (key.hashCode() & 4294967295L) + "";
    }

    private void evictOldFiles(File[] files) {
        if (files != null) {
            if (files.length > 0) {
                Arrays.sort(files, new CacheFileComparator(this));
                // Deletes the first half of the sorted array, rounding down. With 101 files,
                // entries 0 to 49 are removed and 51 remain.
                int length = files.length / 2;
                for (int i = 0; i < length; i++) {
                    File file = files[i];
                    if (file != null) {
                        if (file.exists()) {
                            new ConcurrentAccessFile(file.getAbsolutePath()).delete();
                        }
                    }
                }
            }
        }
    }

    private void ensureDirectory() {
        try {
            File file = new File(this.directory);
            if (!file.exists()) {
                file.mkdirs();
                return;
            }
            // A plain file occupying the directory path is deleted and replaced with a directory.
            // Errors are ignored, so later writes may still fail.
            if (!file.isDirectory()) {
                file.delete();
                file.mkdirs();
            }
        } catch (Exception e) {
        }
    }

    private void trimToMaxCount() {
        File[] listFiles = new File(this.directory).listFiles();
        if (listFiles != null) {
            // listFiles returns null when the directory is missing. Eviction starts only when the
            // count is strictly above maxCount.
            if (listFiles.length > this.maxCount) {
                evictOldFiles(listFiles);
            }
        }
    }

    /**
     * Gives the hashed name with a .tmp suffix and no directory part, or null for an empty key.
     */
    String keyToTempName(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String hashKey = hashKey(key);
        if (TextUtils.isEmpty(hashKey)) {
            return null;
        }
        return hashKey + ".tmp";
    }

    /**
     * Moves the temporary file into the key's slot, removing any existing entry first. Nothing
     * happens if temp is absent or the key yields no path.
     */
    public void putFile(String key, File temp) {
        synchronized (this) {
            try {
                if (temp.exists()) {
                    ensureDirectory();
                    String path = keyToPath(key);
                    if (path != null) {
                        if (path.length() > 0) {
                            File cacheFile = new File(path);
                            if (cacheFile.exists()) {
                                cacheFile.delete();
                            }
                            temp.renameTo(cacheFile);
                            cacheFile.setLastModified(System.currentTimeMillis());
                            trimToMaxCount();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies rather than moves, and returns false for an empty key, a null, missing or directory
     * source, or an unusable path. Unlike put, it neither creates the directory nor trims.
     */
    boolean copyToCache(String key, File file) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (file == null) {
            return false;
        }
        if (file.isDirectory() || !file.exists()) {
            return false;
        }
        String path = keyToPath(key);
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return FileUtils.copyFile(file, new File(path));
    }

    /**
     * Returns the cached file's path only when it exists, and null otherwise.
     */
    public String get(String key) {
        String path;
        synchronized (this) {
            path = keyToPath(key);
            if (TextUtils.isEmpty(path)) {
                path = null;
            } else {
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    cacheFile.setLastModified(System.currentTimeMillis());
                } else {
                    path = null;
                }
            }
        }
        return path;
    }

    public void put(String key, byte[] data) {
        synchronized (this) {
            try {
                ensureDirectory();
                String path = keyToPath(key);
                // Empty data is not stored. Null data throws here and is caught below.
                if (path != null && data.length > 0) {
                    new ConcurrentAccessFile(path).write(data);
                    new File(path).setLastModified(System.currentTimeMillis());
                    trimToMaxCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
