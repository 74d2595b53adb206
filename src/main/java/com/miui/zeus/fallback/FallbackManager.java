/*
 * Installs a process-wide crash hook and records each qualifying uncaught exception. `init` stores
 * the context and swaps this singleton in as the default uncaught-exception handler, keeping the
 * previous one. On a crash, `reportException` turns the throwable into its stack-trace text,
 * applies the optional keyword filter, and hands the text to `CrashReporter.record` together with
 * a debug flag. Control then passes to the previous handler. `init` must run before a crash can be
 * recorded, and before `hasRecordedVersion` is called, because both rely on `mContext`.
 */
package com.miui.zeus.fallback;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FallbackManager implements FallbackCallback, Thread.UncaughtExceptionHandler {
    public static final String TAG = "Fallback";
    private static final String FALLBACK_DIR = "fallback";
    private static final String LATEST_VERSION_FILE = "latest_version";
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static FallbackManager INSTANCE = new FallbackManager();
    /**
     * Substring filter for stack traces: when empty, every trace is recorded. Both `addKeyword`
     * and `addFilterKeyword` add to this same set.
     */
    private Set<String> keywords = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Handler that was installed before `init`; it is called after recording so the usual crash
     * handling still happens.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context mContext;
    private boolean debugOn;

    private FallbackManager() {
    }

    public static FallbackManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the static `DEBUG` field of the class named `<packageName>.BuildConfig` by reflection.
     * Any failure, such as a missing class or field, is logged and yields false.
     */
    private boolean isDebugBuild() {
        boolean result = false;
        try {
            Class<?> buildConfigClass = Class.forName(mContext.getPackageName() + ".BuildConfig");
            Field debugField = buildConfigClass.getField("DEBUG");
            result = (Boolean)debugField.get(null);
        } catch (Exception e) {
            Logger.error(TAG, "isDebugBuild", e);
        }
        return result;
    }

    /**
     * Produces the text `printStackTrace` would print, including any cause chain, so that keyword
     * matching can see every frame.
     */
    private String stackTraceToString(Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    private void reportException(Throwable ex) {
        // Before `init`, `mContext` is null, so crashes are only logged and not recorded.
        if (mContext == null || ex == null) {
            Logger.error(TAG, "ex or context is null");
            return;
        }

        String stackTrace = stackTraceToString(ex);
        if (TextUtils.isEmpty(stackTrace)) {
            return;
        }

        // If any keyword occurs anywhere in the trace, the trace is recorded. For example, keyword
        // `com.foo` matches a frame `at com.foo.Bar.run`; if no keyword occurs, the trace is
        // dropped.
        if (!CollectionUtils.isEmpty(keywords)) {
            boolean needReport = false;
            Iterator<String> it = keywords.iterator();
            while (it.hasNext()) {
                String keyword = it.next();
                if (stackTrace.contains(keyword)) {
                    needReport = true;
                    break;
                }
            }

            if (!needReport) {
                return;
            }
        }

        // The non-short-circuit `|` runs `isDebugBuild` even when `debugOn` is already true.
        boolean isDebug = debugOn | isDebugBuild();
        CrashReporter.record(mContext, stackTrace, isDebug);
    }

    @Override
    public boolean hasRecordedVersion() {
        // True only if fallback/latest_version has a line exactly equal to the current version
        // code. A missing directory, missing file or read error gives false.
        File dir = new File(mContext.getFilesDir(), FALLBACK_DIR + "/");
        if (dir.exists()) {
            File versionFile = new File(dir, LATEST_VERSION_FILE);
            if (!versionFile.exists()) {
                return false;
            }

            FileUtils.setFilePermissions(versionFile);

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(versionFile));
                String line = null;
                while (true) {
                    line = reader.readLine();

                    if (line == null) {
                        break;
                    }

                    // The match is an exact string comparison: a line `1020` matches version code
                    // 1020, but ` 1020` with a leading space does not.
                    if (line.equals(String.valueOf(DeviceInfo.getVersionCode(mContext)))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "saveVersion", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void init(Context context) {
        if (context == null) {
            throw new RuntimeException("context can not null");
        }

        this.mContext = context;
        // The old handler must be read before the swap; reading it afterwards would return this
        // object, and chaining would call itself again.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void addKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            keywords.add(keyword);
        }
    }

    @Override
    public void addFilterKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            keywords.add(keyword);
        }
    }

    @Override
    public void setDebugOn(boolean isDebug) {
        this.debugOn = isDebug;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Recording runs to completion first, so it finishes before the previous handler acts on
        // the crash.
        reportException(ex);

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
