/*
 * Keeps files whose whole name is "log" followed by one or more digits; String.matches needs the
 * full name to match, so "log1.txt" is refused.
 */
package com.miui.zeus.fallback;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the rotated crash logs, "log" followed by digits (log1, log2), and not "log" itself.
 */
class LogFileFilter implements FileFilter {
    LogFileFilter(FallbackRecorder recorder) {
    }

    @Override
    public boolean accept(File file) {
        return file.getName().matches("log\\d+");
    }
}
