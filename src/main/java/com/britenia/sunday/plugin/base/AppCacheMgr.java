/*
 * Deletes the contents of the WebView storage directories under the app's data and cache dirs.
 * cleanAllCache also empties the internal and external cache dirs as a whole.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's WebView data and cache dirs.
 */
public class AppCacheMgr {

    public static void cleanWebViewCache(Context context) {
        String dataDir = context.getApplicationInfo().dataDir;
        // dataDir is checked for null before a path is built from it.
        if (dataDir != null) {
            FileUtil.cleanDir(new File(dataDir, "app_webview"));
        }
        FileUtil.cleanDir(new File(context.getCacheDir(), "WebView"));
        FileUtil.cleanDir(new File(context.getCacheDir(), "org.chromium.android_webview"));
    }

    public static void cleanAllCache(Context context) {
        // The WebView subdirectories sit inside the cache dir, and cleanWebViewCache also covers
        // app_webview, which lies outside it.
        cleanWebViewCache(context);
        FileUtil.cleanDir(context.getCacheDir());
        FileUtil.cleanDir(context.getExternalCacheDir());
    }
}
