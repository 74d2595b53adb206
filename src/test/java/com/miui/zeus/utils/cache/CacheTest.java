/*
 * Tests the file cache classes. ConcurrentAccessFile writes and reads a file guarded by a
 * FileLock. FileCache stores bytes or files under keys and returns the stored file's path. Once
 * past its maximum count, FileCache evicts its older entries.
 */
package com.miui.zeus.utils.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void lockedFileRoundTrip() {
        String path = new File(folder.getRoot(), "data").getPath();
        ConcurrentAccessFile file = new ConcurrentAccessFile(path);
        file.write(new byte[] {1, 2, 3});
        assertTrue(file.exists());
        assertArrayEquals(new byte[] {1, 2, 3}, file.readBytes());

        // While a second lock on the same path is held, readBytes gives null.
        FileLock other = new FileLock(path);
        assertTrue(other.acquire());
        assertNull(file.readBytes());
        other.release();

        file.delete();
        assertFalse(file.exists());
        // A deleted file also reads as null, the same as a locked one.
        assertNull(file.readBytes());
    }

    @Test
    public void storesAndFindsEntries() throws Exception {
        // The maximum of 10 is well above the three entries put here, so nothing is evicted in
        // this test.
        FileCache cache = new FileCache(folder.getRoot().getPath() + "/cache", 10);
        cache.put("bytes", new byte[] {7, 8});
        assertArrayEquals(new byte[] {7, 8}, read(cache.get("bytes")));

        File temp = folder.newFile("download.tmp");
        Files.write(temp.toPath(), new byte[] {9});
        // putFile moves rather than copies, so the temp file no longer exists afterwards.
        cache.putFile("file", temp);
        assertFalse(temp.exists());
        assertArrayEquals(new byte[] {9}, read(cache.get("file")));

        File source = folder.newFile("source");
        Files.write(source.toPath(), new byte[] {5});
        assertTrue(cache.copyToCache("copy", source));
        assertArrayEquals(new byte[] {5}, read(cache.get("copy")));
        assertNull(cache.get("unknown"));
    }

    @Test
    public void evictsTheOlderHalfPastTheMaximum() throws Exception {
        FileCache cache = new FileCache(folder.getRoot().getPath() + "/cache", 2);
        long now = System.currentTimeMillis();
        cache.put("a", new byte[] {1});
        // Eviction is decided by last-modified time, not by the order of puts: a is set 20 s old
        // and b 10 s old.
        new File(cache.get("a")).setLastModified(now - 20000);
        cache.put("b", new byte[] {2});
        new File(cache.get("b")).setLastModified(now - 10000);
        // The third entry passes the maximum of 2. One of the three entries is evicted, and it is
        // a, the oldest.
        cache.put("c", new byte[] {3});

        assertNull(cache.get("a"));
        assertNotNull(cache.get("b"));
        assertNotNull(cache.get("c"));
    }
}
