/*
 * Counts failure messages in a sliding window and, once a configured number arrive within a
 * configured time, sends an analytics event and, when it holds the delete permission, asks the
 * package manager to delete its own package. A process-wide singleton keeps the window state, and
 * FallbackService feeds it one message per intent on a worker thread. recordAndUninstall drives
 * the work: checkRecordLimit first, then reportUninstall, which calls getHistory and then
 * saveCrashLog. Limits come from the analytics client's extra config, fetched at construction and
 * retried on later calls until one parse succeeds. Each triggered report also updates a version
 * history file under the app's files directory and, in debug mode, appends to a text log.
 */
package com.miui.zeus.fallback;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.AppContext;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.app.AppUtils;
import com.miui.zeus.utils.analytics.AnalyticsHelper;
import com.miui.zeus.utils.io.FileUtils;
import com.miui.zeus.utils.io.IoUtils;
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

/**
 * 记录异常，一定时间内次数过多时上报并卸载自身
 */
class FallbackRecorder {

    private final static String TAG = "FallbackRecorder";
    
    private final static String systemAppVersionKey = "system_app_version";
    private final static String packageNameKey = "package_name";
    private final static String versionKey = "version";
    private final static String sha1Key = "sha1";
    private final static String timeKey = "time";
    private final static String exceptionKey = "exception";
    private final static String historyKey = "history";
    private final static String KEY_DURATION = "duration";
    private final static String policyKey = "policy";

    private final static String fallbackDirName = "fallback/";
    private final static String latestVersionFileName = "latest_version";
    private final static String logDirName = "log/";
    private final static String logFileName = "log";
    private final static String separator = ":";

    /**
     * Size in bytes (102400) at which rotateLog moves the current log aside.
     */
    private final static long maxLogSize = 100 * 1024;// 100kb
    /**
     * Caps the version history file at its newest 100 lines.
     */
    private final static int maxVersionCount = 100;
    /**
     * allowCount starts at 10, but fetchConfig only accepts server values from 1 to maxAllowCount
     * (5).
     */
    private final static int defaultAllowCount = 10;
    private final static int maxAllowCount = 5;
    /**
     * Window length in milliseconds (1,800,000); fetchConfig accepts server values from 1 up to
     * maxAllowTime.
     */
    private final static int defaultAllowTime = 30 * 60 * 1000;
    private final static int maxAllowTime = 30 * 60 * 1000;
    private final static String uninstallEventName = "systemadsolution_uninstall";
    private final static String uninstallAllowCountKey = "uninstall_allow_count";
    private final static String uninstallAllowTimeKey = "uninstall_allow_time";

    /**
     * volatile lets the double-checked lazy creation in getInstance publish a fully built instance
     * to other threads.
     */
    private static volatile FallbackRecorder instance;
    
    private static final String systemAppDir = "/system/app/";
    // 记录次数
    private int recordCount;
    // 第一次记录的时间
    private long firstRecordTime;
    /**
     * Parallel lists, oldest first: timestamps[i] is when messages[i] was recorded, and together
     * they hold the records of the current window.
     */
    private List<Long> timestamps = new LinkedList<>();
    private List<String> messages = new LinkedList<>();
    private Context mContext;

    private boolean debug;
    private boolean configLoaded;

    /**
     * These stay at the defaults until fetchConfig reads an in-range server value.
     */
    private int allowCount = defaultAllowCount;
    private long allowTime = defaultAllowTime;
    // 日志目录是否在内部存储
    private boolean useInternalStorage;

    /**
     * Checks again inside the class lock, so two threads racing here build only one instance.
     */
    public static FallbackRecorder getInstance() {
        if (instance == null) {
            synchronized (FallbackRecorder.class) {
                if (instance == null) {
                    instance = new FallbackRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the application context, so AppContext must already be initialized, as
     * FallbackService.onCreate does before any intent is handled.
     */
    private FallbackRecorder() {
        mContext = AppContext.getApplicationContext();
        fetchConfig();
    }

    /**
     * Must be called off the main thread (AppUtils checks this), since it sleeps and does file and
     * analytics work; empty messages are ignored.
     */
    public void recordAndUninstall(String exception) {
        AppUtils.checkNotMainThread();
        if (TextUtils.isEmpty(exception)) {
            return;
        }
        // A failed fetch at construction is retried here on each call until one succeeds.
        if (!configLoaded) {
            fetchConfig();
        }
        boolean limited = checkRecordLimit(exception);
        if (limited) {
            // Joins every message of the triggering window, one per line, into the report.
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < messages.size(); i++) {
                buffer.append(messages.get(i));
                buffer.append("\n");
            }
            // The next window starts empty.
            timestamps.clear();
            messages.clear();
            // Duration runs from the oldest record kept in the window; e.g. an oldest record at
            // t=0 and a report at t=720000 ms give 720000.
            reportUninstall(buffer.toString(), System.currentTimeMillis() - firstRecordTime);
            try {
                // Pauses five seconds after the report before trying the deletion; an interrupt is
                // only logged, and the deletion still follows.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.error(TAG, "uninstall", e);
            }
            // Without DELETE_PACKAGES granted, the report is still sent but nothing is deleted.
            boolean hasDeletePermission = (PackageManager.PERMISSION_GRANTED
                    == mContext.getPackageManager().checkPermission(Manifest.permission.DELETE_PACKAGES, mContext.getPackageName()));
            if (hasDeletePermission) {
                try {
                    // deletePackage(String, IPackageDeleteObserver, int) is looked up by
                    // reflection on the runtime PackageManager class; any lookup or invocation
                    // failure is logged and swallowed.
                    Method deletePackageMethod = mContext.getPackageManager().getClass().getMethod("deletePackage",
                            String.class,
                            Class.forName("android.content.pm.IPackageDeleteObserver"),
                            int.class);
                    // Passes its own package name, no observer to report the result, and flags 0.
                    deletePackageMethod.invoke(mContext.getPackageManager(),
                            mContext.getPackageName(), null, 0);
                    Logger.debug(TAG, "uninstall apk success.");
                } catch (Exception e) {
                    Logger.error(TAG, "uninstall apk", e);
                }
            }
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Appends the message and decides whether the last allowCount records fell within allowTime.
     * Example with allowCount 3 and allowTime 1800000: records at 0, 600000 and 1200000 ms span
     * 1200000 < 1800000, so it returns true; if the third came at 2400000 instead, the oldest is
     * dropped and it returns false, leaving two records for the next call.
     */
    private boolean checkRecordLimit(String exception) {
        timestamps.add(System.currentTimeMillis());
        messages.add(exception);
        recordCount++;
        // 否则执行出错
        if (!CollectionUtils.isEmpty(timestamps)) {
            // Refreshes the window start from the oldest stored record on every call.
            firstRecordTime = timestamps.get(0);
        }
        if (recordCount >= allowCount) {
            if (System.currentTimeMillis() - firstRecordTime < allowTime) {
                // Only the counter is reset here. The caller clears the timestamps and messages
                // lists once it has joined the messages.
                recordCount = 0;
                return true;
            } else {
                // The span is too long, so the oldest record slides out, keeping recordCount equal
                // to the list sizes.
                recordCount--;
                firstRecordTime = timestamps.remove(0);
                messages.remove(0);
            }
        }
        return false;
    }

    private String getHistory() {
        File dir = getFallbackDir();
        File file = new File(dir, latestVersionFileName);
        List<String> versions = readVersionList(file);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < versions.size(); i++) {
            buffer.append(versions.get(i));
            buffer.append("\n");
        }
        BufferedWriter bw = null;
        try {
            // FileWriter without append replaces the file with the trimmed list; a write failure
            // is logged and the history is still returned.
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(buffer.toString());
            bw.flush();
        } catch (IOException e) {
            Logger.error(TAG, "saveVersion", e);
        } finally {
            IoUtils.closeQuietly(bw);
        }
        StringBuffer historyBuffer = new StringBuffer();
        // Walks back from the end over at most maxAllowCount entries; the i < 0 check stops early
        // when fewer exist.
        for (int i = versions.size() - 1; i >= versions.size() - maxAllowCount; i--) {
            if (i < 0) {
                break;
            }
            historyBuffer.append(versions.get(i));
            historyBuffer.append(",");
        }
        return historyBuffer.toString();
    }

    private List<String> readVersionList(File file) {
        List<String> list = new ArrayList<>();
        if (file.exists()) {
            FileUtils.setFilePermissions(file);
            BufferedReader br = null;
            String line;
            try {
                br = new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null) {
                    list.add(line);
                }
            } catch (Exception e) {
                Logger.error(TAG, "saveVersion", e);
            } finally {
                IoUtils.closeQuietly(br);
            }
        }

        String currentVersion = String.valueOf(AppUtils.getVersionCode(mContext));
        if (!list.contains(currentVersion)) {
            list.add(currentVersion);
        }
        if (list.size() > maxVersionCount) {
            // subList gives a view of the newest maxVersionCount entries.
            list = list.subList(list.size() - maxVersionCount, list.size());
        }
        return list;
    }

    /**
     * History is computed first, which also saves the updated version file; one analytics event
     * then carries every field, and the same data goes to the debug log.
     */
    private void reportUninstall(final String exception, long duration) {
        String history = getHistory();
        CustomAction action = Actions.newCustomAction();
        action.addParam(exceptionKey, exception);
        // 当前版本
        action.addParam(versionKey, AppUtils.getVersionCode(mContext));
        // 包名
        action.addParam(packageNameKey, mContext.getPackageName());
        // 当前时间
        action.addParam(timeKey, System.currentTimeMillis());
        // 预装版本
        action.addParam(systemAppVersionKey, getSystemAppVersion());
        // apk的sha1
        action.addParam(sha1Key, getApkSha1());
        // 版本历史
        action.addParam(historyKey, history);
        // 持续时间
        action.addParam(KEY_DURATION, duration);
        // 熔断策略
        action.addParam(policyKey, allowTime + "," + allowCount);
        AnalyticsHelper.track(action, uninstallEventName);
        saveCrashLog(exception, history, duration);
    }

    /**
     * Writes only in debug mode. Entries are appended to the end of the log file and separated by
     * a dashed line.
     */
    private void saveCrashLog(String exception, String history, long duration) {
        if (TextUtils.isEmpty(exception)) {
            return;
        }
        if (!debug) {
            return;
        }
        // getLogDir may set useInternalStorage, so it must run before the permission step below.
        File dir = getLogDir();
        File logFile = new File(dir, logFileName);

        // Rotation happens before the append, so a log of 100 KB or more is moved aside and this
        // entry starts a new file.
        rotateLog(dir, logFile);
        if (useInternalStorage) {
            if (logFile.exists()) {
                FileUtils.setFilePermissions(logFile);
            }
        }
        // Each field is one "key:value" line, e.g. "version:123", with the exception text last.
        StringBuffer message = new StringBuffer();
        appendLine(message, versionKey, AppUtils.getVersionCode(mContext));
        appendLine(message, packageNameKey, mContext.getPackageName());
        appendLine(message, systemAppVersionKey, getSystemAppVersion());
        appendLine(message, sha1Key, getApkSha1());
        appendLine(message, historyKey, history);
        appendLine(message, KEY_DURATION, duration);
        appendLine(message, policyKey, allowTime + "," + allowCount);
        appendLine(message, exceptionKey, exception);
        message.append("------------------------------------------------------------\n");
        RandomAccessFile rfile = null;
        try {
            // "rw" creates the file if missing, and seeking to its length appends rather than
            // overwrites; getBytes uses the platform default charset.
            rfile = new RandomAccessFile(logFile, "rw");
            rfile.seek(rfile.length());
            rfile.write(message.toString().getBytes());
        } catch (Exception e) {
            Logger.error(TAG, "saveCrash", e);
        } finally {
            IoUtils.closeQuietly(rfile);
        }

    }

    /**
     * Rotated names are built by string concatenation, giving "log1" or "log2": with no file
     * matched by RotatedLogFilter the log becomes "log1", otherwise the first match is deleted and
     * the log becomes "log2".
     */
    private void rotateLog(File dir, File logFile) {
        File rotatedLog;
        if (logFile.length() >= maxLogSize) {
            File[] files = dir.listFiles(new RotatedLogFilter(this));
            if (files == null || files.length == 0) {
                rotatedLog = new File(dir, logFileName + 1);
            } else {
                files[0].delete();
                rotatedLog = new File(dir, logFileName + 2);
            }
            logFile.renameTo(rotatedLog);
        }
    }

    /**
     * Returns -1 unless the app is an updated system app and some /system/app subdirectory holds
     * exactly one APK whose parsed package name matches; in that case it returns that archive's
     * versionCode.
     */
    private int getSystemAppVersion() {
        try {

            String packageName = mContext.getPackageName();
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // 仅在预装应用被更新过时查找/system/app下的原始apk
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                File dir = new File(systemAppDir);
                File[] dirs = dir.listFiles();
                if (dirs == null || dirs.length == 0) {
                    return -1;
                }
                for (int i = 0; i < dirs.length; i++) {
                    File subDir = dirs[i];
                    File[] apks = subDir.listFiles(new ApkFilter(this));
                    // Subdirectories holding no APK or several are skipped, as are plain files,
                    // for which listFiles returns null.
                    if (apks == null || apks.length != 1) {
                        continue;
                    }
                    PackageInfo apkInfo = mContext.getPackageManager().getPackageArchiveInfo(apks[0].getPath(), 0);
                    if (apkInfo != null && apkInfo.packageName.equals(packageName)) {
                        Logger.debug(TAG, "version = " + apkInfo.versionCode);
                        return apkInfo.versionCode;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "getDefaultVersion", e);
        }
        return -1;
    }

    /**
     * optInt yields 0 for a missing key, which the range checks reject, keeping the current value;
     * e.g. {"uninstall_allow_count":8} leaves allowCount unchanged. configLoaded becomes true once
     * the JSON parses, even if neither value is accepted; a string that fails to parse leaves it
     * false.
     */
    private void fetchConfig() {
        Analytics analytics = Analytics.getInstance(mContext);
        try {
            String json = analytics.getClientExtraSync(uninstallEventName);
            Logger.debug(TAG, "json = " + json);
            JSONObject object = new JSONObject(json);
            int allowCountFromServer = object.optInt(uninstallAllowCountKey);
            int allowTimeFromServer = object.optInt(uninstallAllowTimeKey);
            Logger.debug(TAG, "allowCount = " + allowCountFromServer + " allowTime = " + allowTimeFromServer);
            if (allowCountFromServer <= maxAllowCount && allowCountFromServer > 0) {
                allowCount = allowCountFromServer;
            }
            if (allowTimeFromServer <= maxAllowTime && allowTimeFromServer > 0) {
                allowTime = allowTimeFromServer;
            }
            configLoaded = true;
        } catch (Exception e) {
            Logger.error(TAG, "fetchDataFromServer", e);
        }
    }

    /**
     * Creates fallback/ under the app's internal files directory when absent, and reapplies the
     * FileUtils directory permissions on every call.
     */
    private File getFallbackDir() {
        File file = new File(mContext.getFilesDir(), fallbackDirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtils.setDirPermissions(file);
        return file;
    }

    /**
     * With WRITE_EXTERNAL_STORAGE granted and external storage mounted, uses
     * fallback/log/<package>/ under external storage. Otherwise it uses fallback/log/ under the
     * files directory and sets useInternalStorage, so saveCrashLog applies file permissions.
     */
    private File getLogDir() {
        boolean hasWritePermission = (PackageManager.PERMISSION_GRANTED
                == mContext.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, mContext.getPackageName()));
        boolean sdcardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasWritePermission && sdcardExist) {
            StringBuffer dirBuffer = new StringBuffer()
                    .append(fallbackDirName)
                    .append(logDirName)
                    .append(mContext.getPackageName())
                    .append("/");
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    dirBuffer.toString());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        } else {
            File file = new File(mContext.getFilesDir(), fallbackDirName + logDirName);
            if (!file.exists()) {
                file.mkdirs();
            }
            FileUtils.setDirPermissions(file);
            useInternalStorage = true;
            return file;
        }
    }

    private void appendLine(StringBuffer buffer, String key, Object value) {
        buffer.append(key);
        buffer.append(separator);
        buffer.append(value);
        buffer.append("\n");
    }

    /**
     * Memory-maps the whole installed APK read-only and hashes it with SHA-1, returning 40
     * lowercase hex characters, or null if the file is missing or any step throws.
     */
    private String getApkSha1() {
        String apkPath = mContext.getPackageResourcePath();
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            return null;
        }
        char hexDigits[] = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        FileInputStream in = null;
        try {
            in = new FileInputStream(apkFile);
            FileChannel ch = in.getChannel();
            MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, apkFile.length());
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(byteBuffer);
            byte[] bytes = messageDigest.digest();

            int value;
            StringBuffer buffer = new StringBuffer(2 * bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                value = bytes[i];
                // Masking before shifting drops the byte's sign extension; e.g. 0xA5 (-91 as an
                // int) gives nibbles 10 and 5, so "a5".
                buffer.append(hexDigits[(value & 0xf0) >> 4]);
                buffer.append(hexDigits[value & 0xf]);
            }
            return buffer.toString();
        } catch (Exception e) {
            Logger.error(TAG, "getApkSHA1", e);
        } finally {
            IoUtils.closeQuietly(in);
        }
        return null;
    }

}
