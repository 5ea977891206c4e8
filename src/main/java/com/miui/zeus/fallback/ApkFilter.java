/*
 * Filename filter that accepts only names ending in ".apk", used when scanning system app folders
 * for package archives.
 */
package com.miui.zeus.fallback;

import java.io.File;
import java.io.FilenameFilter;

class ApkFilter implements FilenameFilter {
    final FallbackRecorder recorder;

    ApkFilter(FallbackRecorder fallbackRecorder) {
        this.recorder = fallbackRecorder;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".apk");
    }
}
