/*
 * Serialises access to a path across processes with a java.nio exclusive lock on a companion file.
 * acquire blocks, and release must follow on the same instance, which keeps the open file and the
 * lock between the two calls.
 */
package com.miui.zeus.utils.cache;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.io.StreamUtils;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * An exclusive lock on a lock file beside the path (path + ".lock"). The lock file is removed on
 * release, so it never counts as an entry of the folder it stands in.
 */
public class FileLock {
    private static final String TAG = "FileLock";
    private static final String LOCK_SUFFIX = ".lock";

    private File lockFile;
    private RandomAccessFile randomAccessFile;
    private java.nio.channels.FileLock lock;

    public FileLock(String path) {
        this.lockFile = new File(path + LOCK_SUFFIX);
    }

    /**
     * Blocks while another process holds the lock; returns false when it can't be taken, such as
     * when this process already holds it.
     */
    public boolean acquire() {
        try {
            // Mode "rw" creates the lock file when it is missing.
            randomAccessFile = new RandomAccessFile(lockFile, "rw");
            lock = randomAccessFile.getChannel().lock();
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "acquire " + lockFile, e);
            // On failure the opened file is closed, so no handle is left behind.
            StreamUtils.closeQuietly(randomAccessFile);
            randomAccessFile = null;
            return false;
        }
    }

    public void release() {
        if (lock == null) {
            return;
        }
        try {
            lockFile.delete();
            lock.release();
        } catch (Exception e) {
            Logger.error(TAG, "release " + lockFile, e);
        } finally {
            // The fields are cleared even when release fails, so a second release does nothing.
            lock = null;
            StreamUtils.closeQuietly(randomAccessFile);
            randomAccessFile = null;
        }
    }
}
