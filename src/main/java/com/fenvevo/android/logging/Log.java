package com.fenvevo.android.logging;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logs to android.util.Log under one fixed tag. Messages with arguments are formatted with
 * String.format; a Throwable passed as the last argument is logged with its stack trace.
 */
public final class Log {

    private static final String TAG = "Fenvevo";

    private Log() {
    }

    public static void v(String message, Object... args) {
        android.util.Log.v(TAG, format(message, args), throwable(args));
    }

    public static void d(String message, Object... args) {
        android.util.Log.d(TAG, format(message, args), throwable(args));
    }

    public static void i(String message, Object... args) {
        android.util.Log.i(TAG, format(message, args), throwable(args));
    }

    public static void w(String message, Object... args) {
        android.util.Log.w(TAG, format(message, args), throwable(args));
    }

    public static void e(String message, Object... args) {
        android.util.Log.e(TAG, format(message, args), throwable(args));
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }

    /**
     * A message that is no valid format for its arguments (e.g. text with a stray '%') is logged
     * as it is, so logging never throws.
     */
    private static String format(String message, Object... args) {
        if (args.length == 0) {
            return message;
        }
        try {
            return String.format(Locale.US, message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }

    private static Throwable throwable(Object... args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
