package com.miui.zeus.fallback;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts rotated logs: "log" followed by more, such as "log1" and "log2", but not the live "log".
 */
class RotatedLogFilter implements FilenameFilter {
    final FallbackRecorder recorder;

    RotatedLogFilter(FallbackRecorder fallbackRecorder) {
        this.recorder = fallbackRecorder;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("log") && name.length() > "log".length();
    }
}
