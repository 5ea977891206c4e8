/*
 * Stand-in for the analytics SDK, which can't be had here: keeps an event's params in order.
 */
package com.xiaomi.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomAction {
    private final Map<String, Object> params = new LinkedHashMap<>();

    /**
     * Keeps a String, int or long value under key.
     */
    public CustomAction addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    Map<String, Object> getParams() {
        return params;
    }
}
