/*
 * Sends every message to android.util.Log under the "Downloader" tag. info calls are dropped
 * unless DownloaderConfig reports debug enabled, while warning and error always log, both at
 * warning priority.
 */
package com.britenia.libs.downloader;

import android.util.Log;

public class Logger {
    public static final String TAG = "Downloader";

    public static void info(String msg) {
        if (!DownloaderConfig.isDebugEnabled()) {
            return;
        }
        Log.i(TAG, msg);
    }

    public static void info(String msg, Throwable t) {
        if (!DownloaderConfig.isDebugEnabled()) {
            return;
        }
        Log.i(TAG, msg, t);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void warning(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void error(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }
}
