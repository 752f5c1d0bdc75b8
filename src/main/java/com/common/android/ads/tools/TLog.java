/*
 * Thin wrappers over android.util.Log that pass tag and message straight through at debug, info
 * and error level.
 */
package com.common.android.ads.tools;

import android.util.Log;

/**
 * Log helper of the SDK.
 */
public class TLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
