/*
 * Thin wrappers over android.util.Log. The one-argument d, e and printStackTrace log under the
 * fixed TAG, d(tag, msg) logs under the caller's tag, and printStackTrace logs at error level.
 */
package com.drarano.Utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "QRSmobile";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void printStackTrace(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
