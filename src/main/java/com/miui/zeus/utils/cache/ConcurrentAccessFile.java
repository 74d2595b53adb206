/*
 * Reads, writes and deletes one file path, running each operation only when a FileLock created for
 * that same path returns true from acquire(), and always calling release() in a finally block.
 * Failures are logged and swallowed rather than thrown. Callers therefore get null from readBytes,
 * or no effect from write or delete, when the lock is not acquired or the I/O fails.
 */
package com.miui.zeus.utils.cache;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ConcurrentAccessFile {
    public static final String TAG = "ConcurrentAccessFile";

    private File file;
    private String filePath;

    public ConcurrentAccessFile(String filePath) {
        this.filePath = filePath;
        this.file = new File(this.filePath);
    }

    /**
     * Returns the whole file contents, or null when the lock is not acquired or reading fails. The
     * block on this instance serialises reads made through the same object.
     */
    public byte[] readBytes() {
        byte[] bytes = null;
        synchronized (this) {
            FileLock fileLock = new FileLock(this.filePath);
            FileInputStream fileInputStream = null;
            try {
                if (fileLock.acquire()) {
                    fileInputStream = new FileInputStream(this.file);
                    bytes = StreamUtils.toByteArray(fileInputStream);
                }
            } catch (Exception e) {
                Logger.e(TAG, "read file by the concurrent access file failed.", e);
            } finally {
                fileLock.release();
                StreamUtils.closeQuietly(fileInputStream);
            }
        }
        return bytes;
    }

    /**
     * Deletes only when the lock is acquired and the file is present, so a missing file is a
     * silent no-op.
     */
    public void delete() {
        FileLock fileLock = new FileLock(this.filePath);
        try {
            if (fileLock.acquire() && this.file.exists()) {
                this.file.delete();
            }
        } catch (Exception e) {
            Logger.e(TAG, "delete file by the concurrent access file failed.", e);
        } finally {
            fileLock.release();
        }
    }

    public boolean exists() {
        return this.file.exists();
    }

    /**
     * FileOutputStream opens in truncating mode, so this replaces the file contents entirely
     * rather than appending. Nothing is written if the lock is not acquired.
     */
    public void write(byte[] bytes) {
        FileOutputStream fileOutputStream = null;
        FileLock fileLock = new FileLock(this.filePath);
        try {
            if (fileLock.acquire()) {
                fileOutputStream = new FileOutputStream(this.file);
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            Logger.e(TAG, "write file by the concurrent access file failed.", e);
        } finally {
            fileLock.release();
            StreamUtils.closeQuietly(fileOutputStream);
        }
    }
}
