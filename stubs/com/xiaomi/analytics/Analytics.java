/*
 * Stand-in for the analytics SDK and its server, which can't be had here. The server's extra
 * config for this client is read from the system property "analytics.clientExtra.<key>"; an
 * event is sent by writing one line to Android's log under the tag "Analytics".
 */
package com.xiaomi.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics sInstance = new Analytics();

    public static Analytics getInstance(Context context) {
        return sInstance;
    }

    /**
     * The server's extra config for this client under key, as JSON text; null where it has none.
     */
    public String getClientExtraSync(String key) {
        return System.getProperty("analytics.clientExtra." + key);
    }

    public void track(String eventName, CustomAction action) {
        Log.i(TAG, eventName + " " + action.getParams());
    }
}
