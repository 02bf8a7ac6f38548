/*
 * Each level method runs fmt through format and passes the result to the matching android.util.Log
 * call. The Throwable overloads hand tr over as the stack trace, never as a format argument.
 */
package com.britenia.sunday.plugin.base;

/**
 * Logs to android.util.Log; fmt is formatted only when args are given, and a bad format logs fmt as is.
 */
public class Log {

    public static void v(String tag, String fmt, Object... args) {
        android.util.Log.v(tag, format(fmt, args));
    }

    public static void d(String tag, String fmt, Object... args) {
        android.util.Log.d(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        android.util.Log.i(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Throwable tr, Object... args) {
        android.util.Log.i(tag, format(fmt, args), tr);
    }

    public static void w(String tag, String fmt, Object... args) {
        android.util.Log.w(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Throwable tr, Object... args) {
        android.util.Log.w(tag, format(fmt, args), tr);
    }

    public static void e(String tag, String fmt, Object... args) {
        android.util.Log.e(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Throwable tr, Object... args) {
        android.util.Log.e(tag, format(fmt, args), tr);
    }

    /**
     * A null fmt becomes the text "null". With no args, "%d" is logged literally. format("%d",
     * ["x"]) throws IllegalFormatConversionException, which is caught, so the raw "%d" is logged
     * instead of the exception reaching the caller.
     */
    private static String format(String fmt, Object[] args) {
        if (fmt == null || args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }
}
