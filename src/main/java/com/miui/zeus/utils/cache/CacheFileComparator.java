/*
 * Sorts files by lastModified, oldest first; a file that doesn't exist reports 0 and so sorts
 * first.
 */
package com.miui.zeus.utils.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Orders cache files oldest first by last-modified time.
 */
class CacheFileComparator implements Comparator<File> {
    CacheFileComparator(FileCache fileCache) {
    }

    @Override
    public int compare(File lhs, File rhs) {
        return Long.compare(lhs.lastModified(), rhs.lastModified());
    }
}
