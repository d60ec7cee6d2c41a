package com.support.lang.text;

import android.util.Log;

/**
 * Builds the reader library's log lines: a line starts as a StringBuilder (most often holding
 * the log prefix), gets its fields appended, and is written under a tag.
 */
public class LogHelper {

    private LogHelper() {
    }

    /** A new line that starts with {@code text}. */
    public static StringBuilder builder(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    /** A new line that starts with {@code text}. */
    public static StringBuilder log(String text) {
        return builder(text);
    }

    /** Appends {@code name1 value1 name2 value2} to the line. */
    public static void appendFields(StringBuilder sb, String name1, int value1, String name2, int value2) {
        sb.append(name1).append(value1).append(name2).append(value2);
    }

    /** Appends {@code name value} and writes the line as a debug line. */
    public static void logField(StringBuilder sb, String name, int value, String tag) {
        Log.d(tag, sb.append(name).append(value).toString());
    }

    /** Appends {@code value} and writes the line as a debug line. */
    public static void logValue(StringBuilder sb, int value, String tag) {
        Log.d(tag, sb.append(value).toString());
    }

    /** Appends {@code value} and writes the line as a debug line. */
    public static void appendValueAndLog(StringBuilder sb, int value, String tag) {
        logValue(sb, value, tag);
    }

    /** Appends {@code text} and writes the line as a debug line. */
    public static void appendAndLog(StringBuilder sb, String text, String tag) {
        Log.d(tag, sb.append(text).toString());
    }

    /** Appends {@code value} and writes the line as a debug line. */
    public static void appendAndLog(StringBuilder sb, int value, String tag) {
        Log.d(tag, sb.append(value).toString());
    }

    /** Appends {@code text} and writes the line as a debug line. */
    public static void appendAndLogLine(StringBuilder sb, String text, String tag) {
        appendAndLog(sb, text, tag);
    }

    /** Appends {@code text} and writes the line as a warning. */
    public static void logWarn(StringBuilder sb, String text, String tag) {
        Log.w(tag, sb.append(text).toString());
    }

    /** Appends {@code text} and writes the line as an error. */
    public static void logError(StringBuilder sb, String text, String tag) {
        Log.e(tag, sb.append(text).toString());
    }

    /** Appends {@code text} and writes the line as a debug line. */
    public static void log(StringBuilder sb, String text, String tag) {
        appendAndLog(sb, text, tag);
    }

    /** Appends {@code text} and writes the line as a debug line. */
    public static void appendTextAndLog(StringBuilder sb, String text, String tag) {
        appendAndLog(sb, text, tag);
    }

    /** Appends {@code text} and writes the line as a debug line. */
    public static void logText(StringBuilder sb, String text, String tag) {
        appendAndLog(sb, text, tag);
    }

    /** Appends {@code text} and writes the line as a verbose line. */
    public static void traceText(StringBuilder sb, String text, String tag) {
        Log.v(tag, sb.append(text).toString());
    }

    /** Appends {@code text} and writes the line as an info line. */
    public static void logInfo(StringBuilder sb, String text, String tag) {
        Log.i(tag, sb.append(text).toString());
    }

    /** Appends {@code name value} and writes the line as an info line. */
    public static void info(StringBuilder sb, String name, int value, String tag) {
        Log.i(tag, sb.append(name).append(value).toString());
    }

    /** Appends {@code text} and writes the line as a warning. */
    public static void warn(StringBuilder sb, String text, String tag) {
        logWarn(sb, text, tag);
    }

    /** Appends {@code text} and writes the line as an error. */
    public static void error(StringBuilder sb, String text, String tag) {
        logError(sb, text, tag);
    }

    /** Appends {@code value} and writes the line as an error. */
    public static void error(StringBuilder sb, int value, String tag) {
        Log.e(tag, sb.append(value).toString());
    }

    /** Appends {@code value} and writes the line as a debug line. */
    public static void logNumber(StringBuilder sb, int value, String tag) {
        logValue(sb, value, tag);
    }

    /** Appends {@code value} and writes the line as a debug line. */
    public static void appendIntAndLog(StringBuilder sb, int value, String tag) {
        logValue(sb, value, tag);
    }

    /** Appends {@code name value} and writes the line as a debug line. */
    public static void logValue(StringBuilder sb, String name, int value, String tag) {
        logField(sb, name, value, tag);
    }

    /** Appends {@code name value} and writes the line as a debug line. */
    public static void logWithValue(StringBuilder sb, String name, int value, String tag) {
        logField(sb, name, value, tag);
    }

    /** Appends {@code name1 value1 name2 value2} to the line. */
    public static void append(StringBuilder sb, String name1, int value1, String name2, int value2) {
        appendFields(sb, name1, value1, name2, value2);
    }

    /** Appends {@code name1 value1 name2 value2} to the line. */
    public static void appendPair(StringBuilder sb, String name1, int value1, String name2, int value2) {
        appendFields(sb, name1, value1, name2, value2);
    }

    /** Appends {@code name1 value1 name2 value2} to the line. */
    public static void appendPairs(StringBuilder sb, String name1, int value1, String name2, int value2) {
        appendFields(sb, name1, value1, name2, value2);
    }
}
