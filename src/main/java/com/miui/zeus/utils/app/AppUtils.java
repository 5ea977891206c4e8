package com.miui.zeus.utils.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.miui.zeus.logger.Logger;

public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Throws IllegalStateException when called on the main thread.
     */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("must not be called on the main thread");
        }
    }

    /**
     * The versionCode of the context's own package, or -1 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "getVersionCode", e);
        }
        return -1;
    }
}
