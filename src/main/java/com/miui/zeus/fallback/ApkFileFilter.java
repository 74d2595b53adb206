/*
 * Keeps only files whose name ends in ".apk"; the test is case-sensitive, so a name ending in
 * ".APK" is refused.
 */
package com.miui.zeus.fallback;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts APK files.
 */
class ApkFileFilter implements FileFilter {
    ApkFileFilter(FallbackRecorder recorder) {
    }

    @Override
    public boolean accept(File file) {
        return file.getName().endsWith(".apk");
    }
}
