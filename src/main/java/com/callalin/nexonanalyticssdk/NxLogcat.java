/*
 * Each method passes its message unchanged to the android.util.Log level of the same name, from
 * debug up to error.
 */
package com.callalin.nexonanalyticssdk;

import android.util.Log;

/**
 * The library's logcat output, all under one tag.
 */
class NxLogcat {
    /**
     * Filtering logcat by this tag shows the library's output and nothing else.
     */
    private static final String TAG = "NxLog";

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }
}
