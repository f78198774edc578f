package com.belrito.android.utils;

/**
 * Logging switch of the XSI library: its messages go to logcat only while logging is enabled.
 * Off by default.
 */
public class Log {

    private static volatile boolean enabled = false;

    public static void enableLogging() {
        enabled = true;
    }

    public static void disableLogging() {
        enabled = false;
    }

    public static void d(String tag, String message) {
        if (enabled) {
            android.util.Log.d(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (enabled) {
            android.util.Log.e(tag, message, throwable);
        }
    }
}
