package com.tm.common;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Internal debug log of the SDK over android.util.Log (the developer-facing log is
 * {@link NetPerformSdk.SdkLog}).
 */
public class Logger {

    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logInfoFor(Class<?> source, String message) {
        logInfo(source.getSimpleName(), message);
    }

    public static void logWarn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, Throwable e) {
        // Only the exception's text is logged, without its stack trace; use logException for the
        // trace.
        Log.e(tag, String.valueOf(e));
    }

    public static void logErrorFor(Class<?> source, Throwable e) {
        logError(source.getSimpleName(), e);
    }

    public static void logException(String tag, Throwable e) {
        // Logs the exception's text as the message, with the stack trace.
        Log.e(tag, String.valueOf(e), e);
    }

    public static void logExceptionFor(Class<?> source, Throwable e) {
        logException(source.getSimpleName(), e);
    }

    public static void logExceptionWithMessage(String tag, Throwable e, String message) {
        Log.e(tag, message, e);
    }

    /** With withStackTrace false only the message and the exception's text are logged. */
    public static void logExceptionDetailed(String tag, Throwable e, String message, boolean withStackTrace) {
        if (withStackTrace) {
            logExceptionWithMessage(tag, e, message);
        } else {
            Log.e(tag, message + " " + e);
        }
    }

    /** Writes a CSV dump: the header line, then one comma-separated line per row, under the dump's name. */
    public static void logRadioOpt(String name, String csvHeader, List<String[]> rows) {
        // Logged at verbose level, so the dump is lost where verbose logging is filtered.
        Log.v(name, csvHeader);
        for (String[] row : rows) {
            // Values are not quoted, so a comma inside a value shifts the following columns.
            Log.v(name, TextUtils.join(",", row));
        }
    }
}
