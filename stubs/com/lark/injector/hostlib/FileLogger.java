/*
 * Stand-in for the outside host library's FileLogger, which cannot be had: only its file naming.
 * The current log file is "<name>.log"; a rolled-over one is "<name>.log.<number>".
 */
package com.lark.injector.hostlib;

import java.io.File;

public final class FileLogger {
    private FileLogger() {
    }

    public static boolean isLogFileName(File dir, String fileName) {
        return fileName.endsWith(".log") && fileName.length() > 4;
    }

    public static boolean isOtherLogFileName(File dir, String fileName) {
        return fileName.matches(".+\\.log\\.\\d+");
    }
}
