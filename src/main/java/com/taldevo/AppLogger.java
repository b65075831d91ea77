/*
 * Thin static wrappers over android.util.Log, so app code writes debug, warning and error
 * messages, with an optional stack trace, through one class.
 */
package com.taldevo;

import android.util.Log;

public class AppLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
