/*
 * Drives FallbackManager as the default uncaught-exception handler. A crash whose text holds a
 * registered keyword is written to files/fallback/log/log, reported under the Analytics tag and
 * marks a recorded version. Every crash, with or without the keyword, is still passed to the
 * handler that was installed before init. An uninstall policy, read from shared preferences as a
 * count and a time window, decides when a report is made.
 */
package com.miui.zeus.fallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = FallbackManagerTest.HostApp.class)
public class FallbackManagerTest {
    /** A host app with the apk path that a device gives and Robolectric leaves null. */
    public static class HostApp extends Application {
        @Override
        public String getPackageResourcePath() {
            return new File(getFilesDir(), "base.apk").getPath();
        }
    }

    /**
     * Collects the throwables that reach the handler installed in setUp. The test expects the
     * manager to pass every crash on to that handler.
     */
    private final List<Throwable> handed = new ArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler saved;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The recorder is a process singleton holding its first context: start each test afresh.
        Field instance = FallbackRecorder.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // This must be set before init, because the manager passes crashes on to the handler that
        // was current at init.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        FallbackManager.getInstance().init(app);
        FallbackManager.getInstance().setDebugOn(true);
        // Only crashes whose text contains this keyword are recorded and counted.
        FallbackManager.getInstance().addKeyword("zeus-crash");
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide handler so that later tests see the original one.
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /**
     * Writes the policy the manager reads. For example, policy(1, 60000) stores
     * {"uninstall_allow_count":1,"uninstall_allow_time":60000}. commit is synchronous, so the
     * value is in place before the crash.
     */
    private void policy(int count, int time) {
        app.getSharedPreferences("analytics_client_extra", 0).edit().putString("systemadsolution_uninstall",
                "{\"uninstall_allow_count\":" + count + ",\"uninstall_allow_time\":" + time + "}").commit();
    }

    /**
     * Throws on a fresh thread so that the default handler receives the exception. The handler
     * runs on that thread before it ends, so join returns only after handling is done.
     */
    private void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    private int reports() {
        return ShadowLog.getLogsForTag("Analytics").size();
    }

    @Test
    public void crashWithKeywordIsRecordedThenHandedOn() throws Exception {
        policy(1, 60000);
        FallbackManager manager = FallbackManager.getInstance();
        assertFalse(manager.hasRecordedVersion());

        // Without the keyword the crash is passed on, but there is no report, no log file entry
        // and no recorded version.
        crash("other failure");
        assertEquals(1, handed.size());
        assertEquals(0, reports());
        assertFalse(manager.hasRecordedVersion());

        crash("boom zeus-crash");
        assertEquals(2, handed.size());
        // With a count of 1, the first keyword crash inside the 60 s window already reaches the
        // limit and is reported.
        assertEquals(1, reports());
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("zeus-crash"));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "fallback/log/log").toPath()));
        assertTrue(log.contains("IllegalStateException: boom zeus-crash"));
        assertTrue(log.contains("policy:1,60000"));
        assertTrue(manager.hasRecordedVersion());
    }

    @Test
    public void limitCountsOnlyErrorsInsideTheWindow() throws Exception {
        policy(2, 200);
        FallbackManager manager = FallbackManager.getInstance();
        manager.uncaughtException(Thread.currentThread(), new RuntimeException("first zeus-crash"));
        // The 400 ms sleep puts the first error outside the 200 ms window. The second error finds
        // only itself inside the window, one error, which is below the count of 2.
        Thread.sleep(400);
        manager.uncaughtException(Thread.currentThread(), new RuntimeException("second zeus-crash"));
        assertEquals(0, reports());

        // This follows the second error at once, so two errors lie inside 200 ms. That reaches the
        // count of 2 and gives one report.
        manager.uncaughtException(Thread.currentThread(), new RuntimeException("third zeus-crash"));
        assertEquals(1, reports());
        // Calling uncaughtException directly still passes each error on, giving 3 in all.
        assertEquals(3, handed.size());
    }
}
