package com.miui.zeus.utils.io;

import java.io.File;

public class FileUtils {

    /**
     * Makes the file readable by all and writable by its owner.
     */
    public static void setFilePermissions(File file) {
        file.setReadable(true, false);
        file.setWritable(true, true);
    }

    /**
     * Makes the folder readable and enterable by all.
     */
    public static void setDirPermissions(File dir) {
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
    }
}
