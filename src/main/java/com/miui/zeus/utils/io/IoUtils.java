package com.miui.zeus.utils.io;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes it; null and an IOException are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
