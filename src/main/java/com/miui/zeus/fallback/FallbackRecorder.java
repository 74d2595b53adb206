/*
 * Counts reported errors per process and, once too many arrive within a time window, reports them
 * and tries to uninstall this app's package. `onError` feeds `recordAndCheckLimit`, whose limits
 * come from `loadPolicy` (remote client-extra JSON, clamped to bounds). When the limit trips,
 * `reportUninstall` updates the `latest_version` history file, sends an analytics action with the
 * version, system-image version, APK SHA-1 and timings, and, in debug mode, appends a text log.
 * `onError` then waits and calls `deletePackage` by reflection if `DELETE_PACKAGES` is granted.
 * The window state is kept in plain fields without locking.
 */
package com.miui.zeus.fallback;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.GlobalContext;
import com.miui.zeus.utils.analytics.AnalyticsHelper;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.io.FileUtils;
import com.miui.zeus.utils.io.StreamUtils;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.CustomAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

class FallbackRecorder {
	private static final String TAG = "FallbackRecorder";

	private static final String LATEST_VERSION_FILE = "latest_version";
	private static final String SYSTEM_APP_VERSION_KEY = "system_app_version";
	private static final String HISTORY_KEY = "history";
	private static final String POLICY_KEY = "policy";
	private static final String UNINSTALL_ALLOW_COUNT_KEY = "uninstall_allow_count";
	private static final String UNINSTALL_ALLOW_TIME_KEY = "uninstall_allow_time";

	private static final String FALLBACK_DIR = "fallback/";
	private static final String LOG_DIR = "log/";
	private static final String LOG_DIR_NAME = "log";
	private static final String UNINSTALL_ACTION_KEY = "systemadsolution_uninstall";

	private static final String EXCEPTION_KEY = "exception";
	private static final String VERSION_KEY = "version";
	private static final String PACKAGE_NAME_KEY = "package_name";
	private static final String TIME_KEY = "time";
	private static final String SHA1_KEY = "sha1";
	private static final String KEY_DURATION = "duration";

	private static final String SEPARATOR = ":";

	private static final String SYSTEM_APP_DIR = "/system/app/";

	/**
	 * Size, in bytes (100 KB), at or above which the `log` file is rotated before writing.
	 */
	private static final long MAX_LOG_SIZE = 100 * 1024;
	private static final int MAX_VERSION_HISTORY = 100;

	/**
	 * Used when the policy is missing or its count falls outside 1..`MAX_ALLOW_COUNT`.
	 */
	private static final int DEFAULT_ALLOW_COUNT = 10;
	private static final int MAX_ALLOW_COUNT = 5;
	private static final int MAX_ALLOW_TIME = 30 * 60 * 1000;
	private static final int MAX_HISTORY_ENTRIES = 5;
	private static final int DEFAULT_ALLOW_TIME = 30 * 60 * 1000;

	private static FallbackRecorder INSTANCE;

	/**
	 * `recordTimes` and `recordMessages` are parallel lists: index i holds the time and text of
	 * the same error.
	 */
	private long windowStartTime;
	private int recordCount;
	private List<Long> recordTimes = new LinkedList<Long>();
	private List<String> recordMessages = new LinkedList<String>();
	private int allowCount = DEFAULT_ALLOW_COUNT;
	private long allowTime = DEFAULT_ALLOW_TIME;
	private boolean configLoaded;
	private Context mContext;
	private boolean debugOn;
	/**
	 * Set once `getLogDir` falls back to internal storage; nothing shown resets it to false.
	 */
	private boolean usingInternalStorage;

	/**
	 * If the policy fails to load here, `configLoaded` stays false, so `onError` retries
	 * `loadPolicy` on each call until one succeeds.
	 */
	private FallbackRecorder() {
		mContext = GlobalContext.getApplicationContext();
		loadPolicy();
	}

	/**
	 * Maps the whole APK read-only and hashes it with SHA-1. Each byte becomes two lowercase hex
	 * digits, high nibble first; for example 0x3c gives `3c`, so the 20-byte digest becomes 40
	 * characters. Returns null if the file is absent or hashing fails.
	 */
	private String getApkSha1() {
		String sha1Result = null;
		File apkFile = new File(mContext.getPackageResourcePath());
		if (!apkFile.exists()) {
			return sha1Result;
		}

		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
				'c', 'd', 'e', 'f' };
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(apkFile);
			MappedByteBuffer byteBuffer = inputStream.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, apkFile.length());
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(byteBuffer);
			byte[] b = md.digest();
			StringBuffer sb = new StringBuffer(b.length * 2);
			for (int i = 0; i < b.length; i++) {
				int v = b[i] & 0xf0;
				v >>= 4;
				sb.append(hexDigits[v]);
				v = b[i] & 0xf;
				sb.append(hexDigits[v]);
			}
			sha1Result = sb.toString();
		} catch (Exception e) {
			Logger.error(TAG, "getApkSHA1", e);
		} finally {
			StreamUtils.closeQuietly(inputStream);
		}

		return sha1Result;
	}

	public static FallbackRecorder getInstance() {
		if (INSTANCE == null) {
			synchronized (FallbackRecorder.class) {
				if (INSTANCE == null) {
					INSTANCE = new FallbackRecorder();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Rewrites `latest_version` with the trimmed history from `readVersionList`. It returns at
	 * most the last five entries, newest first, each followed by a comma.
	 */
	private String saveVersionHistory() {
		File versionFile = new File(getFallbackDir(), LATEST_VERSION_FILE);

		List<String> versions = readVersionList(versionFile);

		StringBuffer versionHistory = new StringBuffer();
		for (int i = 0; i < versions.size(); i++) {
			versionHistory.append(versions.get(i)).append("\n");
		}

		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(versionFile));
			bufferedWriter.write(versionHistory.toString());
			bufferedWriter.flush();
		} catch (IOException e) {
			Logger.error(TAG, "saveVersion", e);
		} finally {
			StreamUtils.closeQuietly(bufferedWriter);
		}

		StringBuffer formatVersionHistory = new StringBuffer();
		// Example: stored versions `[100,101,102]` give `102,101,100,`. With seven entries, only
		// indices 6 down to 2 are included.
		for (int i = versions.size() - 1; i >= versions.size() - MAX_HISTORY_ENTRIES
				&& i >= 0; i--) {
			formatVersionHistory.append(versions.get(i)).append(",");
		}
		return formatVersionHistory.toString();
	}

	/**
	 * Only for a system app that has been updated: it looks in each subdirectory of `/system/app/`
	 * for exactly one file accepted by `ApkFileFilter` and returns that archive's `versionCode` if
	 * its package name matches this package. Otherwise it returns -1.
	 */
	private int getSystemAppVersion() {
		try {
			String selfPkgName = mContext.getPackageName();
			PackageInfo selfPkgInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if ((selfPkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
				return -1;
			}

			File systemAppDir = new File(SYSTEM_APP_DIR);
			File[] files = systemAppDir.listFiles();
			if (files == null || files.length == 0) {
				return -1;
			}

			for (File file : files) {
				File[] apkFiles = file.listFiles(new ApkFileFilter(this));
				if (apkFiles == null || apkFiles.length != 1) {
					continue;
				}

				PackageInfo packageArchiveInfo = mContext.getPackageManager()
						.getPackageArchiveInfo(apkFiles[0].getPath(), 0);
				if (packageArchiveInfo != null
						&& packageArchiveInfo.packageName.equals(selfPkgName)) {
					Logger.debug(TAG, "version = " + packageArchiveInfo.versionCode);
					return packageArchiveInfo.versionCode;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, "getDefaultVersion", e);
		}

		return -1;
	}

	/**
	 * Example: `{"uninstall_allow_count":3,"uninstall_allow_time":60000}` sets a 3-error,
	 * 60-second window. A count of 8 is above `MAX_ALLOW_COUNT`, so the default 10 stays; a
	 * missing key reads as 0 and is ignored. `configLoaded` is set only if the JSON parses.
	 */
	private void loadPolicy() {
		Analytics analytics = Analytics.getInstance(mContext);

		try {
			String json = analytics.getClientExtraSync(UNINSTALL_ACTION_KEY);
			Logger.debug(TAG, "json = " + json);
			JSONObject jsonObject = new JSONObject(json);
			int count = jsonObject.optInt(UNINSTALL_ALLOW_COUNT_KEY);
			int time = jsonObject.optInt(UNINSTALL_ALLOW_TIME_KEY);
			Logger.debug(TAG, "allowCount = " + count + " allowTime = " + time);
			if (count <= MAX_ALLOW_COUNT && count > 0) {
				allowCount = count;
			}

			if (time <= MAX_ALLOW_TIME && time > 0) {
				allowTime = time;
			}

			configLoaded = true;
		} catch (Exception e) {
			Logger.error(TAG, "fetchDataFromServer", e);
		}
	}

	private File getFallbackDir() {
		File fallbackDir = new File(mContext.getFilesDir(), FALLBACK_DIR);
		if (!fallbackDir.exists()) {
			fallbackDir.mkdirs();
		}

		FileUtils.setDirectoryPermissions(fallbackDir);
		return fallbackDir;
	}

	/**
	 * With write-external permission and mounted storage, logs go to
	 * `<external>/fallback/log/<package>/`. Otherwise they go to `filesDir/fallback/log/`, with
	 * directory permissions applied.
	 */
	private File getLogDir() {
		PackageManager pm = mContext.getPackageManager();
		boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
				"android.permission.WRITE_EXTERNAL_STORAGE", mContext.getPackageName()));
		String sdStatus = Environment.getExternalStorageState();
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(sdStatus);

		File logDir;
		if (permission && sdCardExist) {
			StringBuffer dir = new StringBuffer();
			dir.append(FALLBACK_DIR).append(LOG_DIR).append(mContext.getPackageName())
					.append("/");
			logDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
					dir.toString());

			if (!logDir.exists()) {
				logDir.mkdirs();
			}
		} else {
			logDir = new File(mContext.getFilesDir(), FALLBACK_DIR + LOG_DIR);

			if (!logDir.exists()) {
				logDir.mkdirs();
			}

			FileUtils.setDirectoryPermissions(logDir);
			usingInternalStorage = true;
		}

		return logDir;
	}

	/**
	 * The `policy` parameter is sent as time then count, for example `1800000,10`.
	 */
	private void reportUninstall(String exceptions, long duration) {
		String version = saveVersionHistory();

		CustomAction customAction = Actions.newCustomAction();
		customAction.addParam(EXCEPTION_KEY, exceptions);
		customAction.addParam(VERSION_KEY, DeviceInfo.getVersionCode(mContext));
		customAction.addParam(PACKAGE_NAME_KEY, mContext.getPackageName());
		customAction.addParam(TIME_KEY, System.currentTimeMillis());
		customAction.addParam(SYSTEM_APP_VERSION_KEY, getSystemAppVersion());
		customAction.addParam(SHA1_KEY, getApkSha1());
		customAction.addParam(HISTORY_KEY, version);
		customAction.addParam(KEY_DURATION, duration);
		customAction.addParam(POLICY_KEY, allowTime + "," + allowCount);
		AnalyticsHelper.trackAction(customAction, UNINSTALL_ACTION_KEY);

		saveCrashLog(exceptions, version, duration);
	}

	/**
	 * Writes only when `debugOn` is set and there is exception text, so release runs produce no
	 * log file.
	 */
	private void saveCrashLog(String exceptions, String version, long duration) {
		if (TextUtils.isEmpty(exceptions) || !debugOn) {
			return;
		}

		File logDir = getLogDir();
		File log = new File(logDir, LOG_DIR_NAME);
		rotateLogFile(logDir, log);

		if (usingInternalStorage && log.exists()) {
			FileUtils.setFilePermissions(log);
		}

		StringBuffer logContent = new StringBuffer();
		appendField(logContent, VERSION_KEY, DeviceInfo.getVersionCode(mContext));
		appendField(logContent, PACKAGE_NAME_KEY, mContext.getPackageName());
		appendField(logContent, SYSTEM_APP_VERSION_KEY, getSystemAppVersion());
		appendField(logContent, SHA1_KEY, getApkSha1());
		appendField(logContent, HISTORY_KEY, version);
		appendField(logContent, KEY_DURATION, duration);
		appendField(logContent, POLICY_KEY, allowCount + "," + allowTime);
		appendField(logContent, EXCEPTION_KEY, exceptions);
		logContent.append("------------------------------------------------------------\n");

		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(log, "rw");
			// Seeking to the current length makes each write append a record; the bytes use the
			// platform default charset.
			randomAccessFile.seek(randomAccessFile.length());
			randomAccessFile.write(logContent.toString().getBytes());
		} catch (Exception e) {
			Logger.error(TAG, "saveCrash", e);
		} finally {
			StreamUtils.closeQuietly(randomAccessFile);
		}
	}

	private void appendField(StringBuffer logContent, String key, Object value) {
		logContent.append(key).append(SEPARATOR).append(value).append("\n");
	}

	/**
	 * If the file is below the size limit, nothing happens. Otherwise, with no file matched by
	 * `LogFileFilter`, `log` is renamed to `log1`; if matches exist, the first one is deleted and
	 * `log` is renamed to `log2`.
	 */
	private void rotateLogFile(File dir, File log) {
		if (log.length() < MAX_LOG_SIZE) {
			return;
		}

		File[] logs = dir.listFiles(new LogFileFilter(this));
		if (logs == null || logs.length == 0) {
			File dest = new File(dir, LOG_DIR_NAME + 1);
			log.renameTo(dest);
		} else {
			logs[0].delete();
			File dest = new File(dir, LOG_DIR_NAME + 2);
			log.renameTo(dest);
		}
	}

	/**
	 * Read failures are logged, and whatever lines were read are kept.
	 */
	private List<String> readVersionList(File versionFile) {
		List<String> versions = new ArrayList<String>();
		if (versionFile.exists()) {
			FileUtils.setFilePermissions(versionFile);

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(versionFile));
				String line = null;
				while ((line = reader.readLine()) != null) {
					versions.add(line);
				}
			} catch (Exception e) {
				Logger.error(TAG, "saveVersion", e);
			} finally {
				StreamUtils.closeQuietly(reader);
			}
		}

		String currentVersion = String.valueOf(DeviceInfo.getVersionCode(mContext));
		if (!versions.contains(currentVersion)) {
			versions.add(currentVersion);
		}

		// Keeps only the newest 100 entries; for example, 101 entries drop index 0. The result is
		// a view backed by the original list.
		if (versions.size() > MAX_VERSION_HISTORY) {
			versions = versions.subList(versions.size() - MAX_VERSION_HISTORY,
					versions.size());
		}
		return versions;
	}

	/**
	 * Trace with `allowCount` 3 and `allowTime` 60000: errors at 0 s, 10 s and 20 s make the third
	 * call see a count of 3 and a window of 20 s, which is under 60 s, so the count resets and the
	 * call returns true. If the third error arrives at 90 s instead, the oldest entry is dropped
	 * and the count falls back to 2, so the next error checks again.
	 */
	private boolean recordAndCheckLimit(String exception) {
		recordTimes.add(System.currentTimeMillis());
		recordMessages.add(exception);
		recordCount++;

		if (!CollectionUtils.isEmpty(recordTimes)) {
			windowStartTime = recordTimes.get(0);
		}

		if (recordCount >= allowCount) {
			if (System.currentTimeMillis() - windowStartTime < allowTime) {
				// Quota is breached within allowed window.
				recordCount = 0;
				return true;
			} else {
				// Quota is breached outside of allowed window.
				// Discard the oldest record and allow the client
				// to continue by moving window forward.
				recordCount--;
				windowStartTime = recordTimes.remove(0);
				recordMessages.remove(0);
			}
		}
		return false;
	}

	public void setDebugOn(boolean isDebug) {
		debugOn = isDebug;
	}

	/**
	 * Must be called off the main thread, since it may block for five seconds and do file and
	 * package work.
	 */
	public void onError(String e) {
		DeviceInfo.checkNotMainThread();

		if (TextUtils.isEmpty(e)) {
			return;
		}

		if (!configLoaded) {
			loadPolicy();
		}

		boolean canUninstall = this.recordAndCheckLimit(e);
		if (canUninstall) {
			StringBuffer exceptions = new StringBuffer();
			for (int i = 0; i < recordMessages.size(); i++) {
				exceptions.append(recordMessages.get(i)).append("\n");
			}
			// A new window starts after each report, even when the uninstall below does not happen.
			recordTimes.clear();
			recordMessages.clear();

			// Duration is measured from the oldest record in the tripping window until now.
			reportUninstall(exceptions.toString(), System.currentTimeMillis()
					- windowStartTime);

			try {
				// Pauses five seconds between reporting and the uninstall attempt; an interrupt
				// only ends the pause early.
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				Logger.error(TAG, "uninstall", e1);
			}

			PackageManager pm = mContext.getPackageManager();
			boolean permission = (PackageManager.PERMISSION_GRANTED == pm
					.checkPermission("android.permission.DELETE_PACKAGES",
							mContext.getPackageName()));
			// `deletePackage` is not public API, so it is looked up by reflection with a null
			// observer and flags 0. Without the permission, the report is still sent but no
			// uninstall is attempted.
			if (permission) {
				try {
					Method method = mContext.getPackageManager()
							.getClass()
							.getMethod(
									"deletePackage",
									String.class,
									Class.forName("android.content.pm.IPackageDeleteObserver"),
									int.class);
					method.invoke(mContext.getPackageManager(),
							mContext.getPackageName(), null, 0);
					Logger.debug(TAG, "uninstall apk success.");
				} catch (Exception e1) {
					Logger.error(TAG, "uninstall apk", e1);
				}
			}
		}
	}
}
