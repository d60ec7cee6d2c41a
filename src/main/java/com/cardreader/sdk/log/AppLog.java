package com.cardreader.sdk.log;

import android.util.Log;

/**
 * The reader library's log: one line a call, under the caller's tag.
 */
public class AppLog {

    private AppLog() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, Throwable e) {
        Log.w(tag, String.valueOf(e), e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
