package com.miui.zeus.utils;

import android.content.Context;

/**
 * Keeps the application context, so that code without a context of its own can reach it.
 */
public class AppContext {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
