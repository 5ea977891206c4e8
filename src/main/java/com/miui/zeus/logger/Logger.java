/*
 * Forwards each message to android.util.Log at the matching level under the caller's tag; the
 * three-argument error also passes the Throwable, so its stack trace is logged too.
 */
package com.miui.zeus.logger;

import android.util.Log;

/**
 * Writes to Android's log under the caller's tag.
 */
public class Logger {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
