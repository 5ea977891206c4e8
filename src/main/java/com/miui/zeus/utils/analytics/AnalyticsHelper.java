package com.miui.zeus.utils.analytics;

import com.miui.zeus.utils.AppContext;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.CustomAction;

public class AnalyticsHelper {

    /**
     * Sends the event through the analytics SDK, for the application context.
     */
    public static void track(CustomAction action, String eventName) {
        Analytics.getInstance(AppContext.getApplicationContext()).track(eventName, action);
    }
}
