package com.callalin.core.toylog;

import android.util.Log;

/**
 * The SDK's log: every line goes to the Android log under one tag.
 */
public class ToyLog {
    private static final String TAG = "ToyLog";

    public static void d(String message) {
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
