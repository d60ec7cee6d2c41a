package com.landicorp.liu.comm.api;

import android.util.Log;

/**
 * Stands in for the Landi communication SDK's BluetoothLog (com.landicorp.liu.comm.api), which no
 * registry serves: debug, warning and error lines under a tag, written to android.util.Log.
 */
public class BluetoothLog {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable thrown) {
        Log.e(tag, String.valueOf(message), thrown);
    }
}
