package it.custom.printer.api.android.log;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "CustomPrinter";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
