package com.miui.zeus.fallback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts FallbackService under Robolectric as Android would: the failures from the system property
 * "exceptions" (separated by '|'), with the flag from "debug", and shows logcat on stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        boolean debug = Boolean.getBoolean("debug");
        for (String exception : System.getProperty("exceptions", "").split("\\|", -1)) {
            FallbackService.start(app, exception, debug);
        }
        deliver(app);
    }

    /**
     * The host's part: one service instance, one start command an intent, then waits until its
     * worker thread has handled them all.
     */
    static void deliver(Application app) {
        ServiceController<FallbackService> service = Robolectric.buildService(FallbackService.class).create();
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }
}
