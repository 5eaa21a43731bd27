/*
 * Gates android.util.Log output by level. Each level method logs under logTag only when DEBUG is
 * on and that level's slot in logLevelEnabled is set. Error and warn are on by default. setLogLev
 * switches DEBUG off for negative levels and otherwise enables slots 0 through the given level.
 */
package com.brisato.lib.vr;

import android.util.Log;

public final class Logger {
    public static boolean DEBUG = true;
    public static int logLevel = -1;
    /**
     * Slots in order: error, warn, info, debug, verbose.
     */
    private static boolean[] logLevelEnabled = {true, true, false, false, false};
    public static String logTag = "BrisatoVR-SDK";

    // 错误
    public static void error(String message) {
        if (DEBUG && logLevelEnabled[0]) {
            Log.e(logTag, message);
        }
    }


    // 警告
    public static void warn(String message) {
        if (DEBUG && logLevelEnabled[1]) {
            Log.w(logTag, message);
        }
    }


    // 信息
    public static void info(String message) {
        if (DEBUG && logLevelEnabled[2]) {
            Log.i(logTag, message);
        }
    }

    // Debug
    public static void debug(String message) {
        if (DEBUG && logLevelEnabled[3]) {
            Log.d(logTag, message);
        }
    }

    // Verbose
    public static void verbose(String message) {
        if (DEBUG && logLevelEnabled[4]) {
            Log.v(logTag, message);
        }
    }

    static void setLogLev(int logLev) {
        Log.i(logTag, "log level: " + logLev);
        logLevel = logLev;
        // A negative level turns DEBUG off but leaves the slots as they were, so a later
        // non-negative level is needed to restore output.
        if (logLev < 0) {
            DEBUG = false;
        } else {
            DEBUG = true;
        }
        // A level above 4 keeps DEBUG on and leaves every slot unchanged. For example,
        // setLogLev(2) enables error, warn and info, and disables debug and verbose.
        if (logLev > logLevelEnabled.length - 1) {
            Log.w(logTag, "INVALID LOG LEVEL: " + logLev);
            return;
        }
        for (int i = 0; i < logLevelEnabled.length; i++) {
            if (i <= logLev) {
                logLevelEnabled[i] = true;
            } else {
                logLevelEnabled[i] = false;
            }
        }

    }
}
