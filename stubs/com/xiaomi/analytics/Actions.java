/*
 * Stand-in for the analytics SDK, which can't be had here.
 */
package com.xiaomi.analytics;

public class Actions {

    public static CustomAction newCustomAction() {
        return new CustomAction();
    }
}
