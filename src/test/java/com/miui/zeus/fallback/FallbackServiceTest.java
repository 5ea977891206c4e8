package com.miui.zeus.fallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.miui.zeus.utils.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FallbackServiceTest {
    private static final String POLICY = "analytics.clientExtra.systemadsolution_uninstall";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // FallbackRecorder.instance is static; setting it to null makes the next getInstance build
        // a fresh recorder in each test.
        Field instance = FallbackRecorder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty(POLICY);
    }

    /**
     * Queues one start intent per failure, then deliver runs them in order on one service instance
     * and idles its worker looper, so every effect is visible once this returns.
     */
    private void fail(boolean debug, String... exceptions) {
        for (String exception : exceptions) {
            FallbackService.start(app, exception, debug);
        }
        FallbackExample.deliver(app);
    }

    /**
     * ShadowLog keeps entries for the whole test, so counts include every earlier fail call in the
     * same test.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * For example, policy(2, 600000) gives
     * {"uninstall_allow_count":2,"uninstall_allow_time":600000}, which the event reports as
     * "policy=600000,2}", time first.
     */
    private static void policy(int count, int time) {
        System.setProperty(POLICY, "{\"uninstall_allow_count\":" + count + ",\"uninstall_allow_time\":" + time + "}");
    }

    @Test
    public void startSendsBothExtrasToTheServiceAndNothingWithoutContext() {
        FallbackService.start(null, "NPE", true);
        assertNull(shadowOf(app).getNextStartedService());

        FallbackService.start(app, "NPE", true);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FallbackService.class.getName(), intent.getComponent().getClassName());
        assertEquals("NPE", intent.getStringExtra("exception"));
        assertTrue(intent.getBooleanExtra("debug", false));
    }

    @Test
    public void limitReportsTheUninstallKeepsHistoryAndDeletesThePackage() throws Exception {
        policy(2, 600000);
        File versions = new File(app.getFilesDir(), "fallback/latest_version");
        versions.getParentFile().mkdirs();
        StringBuilder old = new StringBuilder();
        for (int v = 101; v <= 200; v++) {
            old.append(v).append('\n');
        }
        Files.write(versions.toPath(), old.toString().getBytes());
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);

        fail(false, "NPE at A.run", "ISE at B.go");

        List<String> events = logs("Analytics");
        assertEquals(1, events.size());
        String event = events.get(0);
        // Expected sha1 is the lowercase hex SHA-1 of the package file, two digits per byte.
        byte[] apk = Files.readAllBytes(new File(app.getPackageResourcePath()).toPath());
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(apk)) {
            sha1.append(String.format("%02x", b));
        }
        assertTrue(event, event.startsWith("systemadsolution_uninstall "));
        assertTrue(event, event.contains("exception=NPE at A.run\nISE at B.go\n,"));
        assertTrue(event, event.contains("version=" + version + ","));
        assertTrue(event, event.contains("package_name=com.miui.zeus.fallback,"));
        assertTrue(event, event.contains("system_app_version=-1,"));
        assertTrue(event, event.contains("sha1=" + sha1 + ","));
        // History is the current version, then the last four stored entries, newest first:
        // version,200,199,198,197.
        assertTrue(event, event.contains("history=" + version + ",200,199,198,197,,"));
        assertTrue(event, event.contains("policy=600000,2}"));
        // The file keeps 100 lines: "101" drops off the front and the current version is appended.
        old.delete(0, "101\n".length()).append(version).append('\n');
        assertEquals(old.toString(), new String(Files.readAllBytes(versions.toPath())));
        assertTrue(logs("FallbackRecorder").contains("uninstall apk success."));
        assertFalse(new File(app.getFilesDir(), "fallback/log/log").exists());
    }

    @Test
    public void serverPolicyOutOfRangeOrMissingKeepsDefaultsAndIsFetchedAgain() {
        // With no policy property, the recorder logs fetchDataFromServer and a single failure
        // sends nothing.
        fail(false, "E0");
        assertTrue(logs("FallbackRecorder").contains("fetchDataFromServer"));
        assertTrue(logs("Analytics").isEmpty());

        // The test expects both values replaced by 1800000 ms and 10, so E0 from the first batch
        // plus E1 through E9 make exactly ten failures and one event.
        policy(6, 30 * 60 * 1000 + 1);
        fail(false, "E1", "E2", "E3", "E4", "E5", "E6", "E7", "E8", "E9");
        assertTrue(logs("FallbackRecorder").contains("json = " + System.getProperty(POLICY)));
        List<String> events = logs("Analytics");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).endsWith("policy=1800000,10}"));
    }

    @Test
    public void debugLogGoesToInternalOrExternalStorageAndRotatesAt100Kb() throws Exception {
        // With a count of 1, one debug failure logs at once; the log is pre-filled to exactly 100
        // KB (102400 bytes), so it is rotated to log1 before the new entry.
        policy(1, 600000);
        File internal = new File(app.getFilesDir(), "fallback/log/log");
        internal.getParentFile().mkdirs();
        RandomAccessFile full = new RandomAccessFile(internal, "rw");
        full.setLength(100 * 1024);
        full.close();

        fail(true, "NPE at A.run");
        assertEquals(100 * 1024, new File(internal.getParentFile(), "log1").length());
        String entry = new String(Files.readAllBytes(internal.toPath()));
        assertTrue(entry, entry.contains("policy:600000,1\n"));
        assertTrue(entry, entry.contains("exception:NPE at A.run\n"));

        // Once external storage is mounted, the entry goes to a per-package folder there and the
        // internal log stays unchanged.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fail(true, "ISE at B.go");
        File external = new File(Environment.getExternalStorageDirectory(), "fallback/log/com.miui.zeus.fallback/log");
        assertTrue(new String(Files.readAllBytes(external.toPath())).contains("ISE at B.go\n"));
        assertEquals(entry, new String(Files.readAllBytes(internal.toPath())));
    }

    @Test
    public void emptyOrNullFailuresAreNotCounted() {
        // With a count of 2, one real failure plus "" and null must not reach the limit.
        policy(2, 600000);
        fail(false, "NPE at A.run", "", null);
        assertTrue(logs("Analytics").isEmpty());
    }

    @Test
    public void failureOlderThanTheWindowDropsOut() throws Exception {
        // Sleeping 1100 ms against a 1000 ms window lets the first failure fall out, so the second
        // alone sends nothing; the third and the second together do, and only those two are
        // listed.
        policy(2, 1000);
        fail(false, "NPE at A.run");
        Thread.sleep(1100);
        fail(false, "ISE at B.go");
        assertTrue(logs("Analytics").isEmpty());

        fail(false, "IOE at C.read");
        List<String> events = logs("Analytics");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("exception=ISE at B.go\nIOE at C.read\n,"));
    }

    /**
     * The test body runs on Robolectric's main thread, so calling the recorder directly, bypassing
     * the service, is expected to throw.
     */
    @Test(expected = IllegalStateException.class)
    public void recordingOnTheMainThreadIsRefused() {
        AppContext.init(app);
        FallbackRecorder.getInstance().recordAndUninstall("NPE at A.run");
    }
}
