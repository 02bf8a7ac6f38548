/*
 * Reads facts about the host app. Most come through reflection: the index URL from a helper class,
 * and flavour and channel fields from the host BuildConfig. Each lookup swallows failures and
 * returns null, "" or false. Because buildConfig returns null on any failure and the comparisons
 * are made on the constant string, a missing field makes every flavour check false instead of
 * throwing.
 */
package com.britenia.sunday.plugin.base;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.net.URI;
import java.util.List;

/**
 * Host app facts: index URL, build flavour (host BuildConfig), version, name, process.
 */
public class AppInfo {

    /**
     * The host's IndexUrlHelper.getIndexUrl(); null on failure.
     */
    public static String getAppIndexUrl() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.helper.IndexUrlHelper");
            // The null target invokes getIndexUrl as a static method. A non-String result is
            // caught below and gives null.
            return (String) clazz.getMethod("getIndexUrl").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * scheme://host[:port] of the index URL; "" when unknown.
     */
    public static String getHostPrefix() {
        String indexUrl = getAppIndexUrl();
        if (TextUtils.isEmpty(indexUrl)) {
            return "";
        }
        try {
            URI uri = new URI(indexUrl);
            // URIs without a scheme or host, such as relative ones, give "" rather than a
            // malformed prefix.
            if (uri.getScheme() == null || uri.getHost() == null) {
                return "";
            }
            // The port is appended only when the URL gives one, because getPort returns -1 when it
            // is absent.
            return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isXWalkEnabled() {
        // The context-free flavour checks load BuildConfig through this class's loader.
        return "xwalk".equalsIgnoreCase(buildConfig(null, "FLAVOR_engine"));
    }

    public static boolean isX5Enabled() {
        return "x5".equalsIgnoreCase(buildConfig(null, "FLAVOR_engine"));
    }

    public static boolean isSystemEngine(Context context) {
        return "webview".equalsIgnoreCase(buildConfig(context, "FLAVOR_engine"));
    }

    public static boolean isXJYYVersion() {
        return "xjyy".equalsIgnoreCase(buildConfig(null, "FLAVOR_channel"));
    }

    public static boolean isJLSJVersion() {
        return "jlsj".equalsIgnoreCase(buildConfig(null, "FLAVOR_channel"));
    }

    /**
     * Builds with sp code 1212, the one with the pswl texts and images.
     */
    public static boolean isPswlVersion(Context context) {
        // Unlike the flavour checks, which ignore case, this one needs an exact match.
        return "1212".equals(buildConfig(context, "spCode"));
    }

    public static boolean isPxtxVersion(Context context) {
        return "pxtx".equalsIgnoreCase(buildConfig(context, "FLAVOR_channel"));
    }

    public static boolean getOfflineModeDefault(Context context) {
        return FeatureControl.isOfflineModeV2Enabled(context);
    }

    /**
     * Host versionName; "" when unknown.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True when the host ships ExoPlayer.
     */
    public static boolean isExoPlayerPreferred(Context context) {
        return AppCfgMgr.hasClass("com.google.android.exoplayer2.ExoPlayer", context.getClassLoader());
    }

    /**
     * True when this process is "<package>:webview".
     */
    public static boolean isChildProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or process list means the process cannot be identified, and the result
        // is false.
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list == null) {
            return false;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : list) {
            if (process.pid == pid) {
                // Stops at this pid's own entry and compares its name exactly.
                return (context.getPackageName() + ":webview").equals(process.processName);
            }
        }
        return false;
    }

    /**
     * Host app label; null when unknown.
     */
    public static String getAppName(Context context) {
        try {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A String field of the host BuildConfig, through the context's class loader or, without one, this one's.
     */
    private static String buildConfig(Context context, String field) {
        try {
            // With a context, HostBuildConfig.get resolves the class; without one, Class.forName
            // uses this class's loader.
            Class<?> clazz = context != null ? HostBuildConfig.get(context) : Class.forName(HostBuildConfig.NAME);
            return (String) clazz.getDeclaredField(field).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
