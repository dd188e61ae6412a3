/*
 * Writes all log lines under one Android tag. Debug and info lines carry a bracketed filter, e.g.
 * d(DB, "x") logs "[DB] x".
 */
package com.garbevan.devel;

import android.util.Log;

public class PNLog {

    private static final String TAG = "Garbevan";

    public static void d(LogFilter filter, String message) {
        Log.d(TAG, "[" + filter + "] " + message);
    }

    public static void i(LogFilter filter, String message) {
        Log.i(TAG, "[" + filter + "] " + message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Exception e) {
        // String.valueOf turns a null message into "null", and passing the exception logs its
        // stack trace.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
