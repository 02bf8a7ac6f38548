// Stand-in for the host app's AppVersion (not served by any registry): the methods the plug-in calls by reflection.
package com.britenia.sunday.version;

import com.britenia.sunday.BuildConfig;

/** Host version facts; offline mode defaults from System property {@code host.offLineMode}. */
public class AppVersion {
    public static boolean offLineMode = Boolean.getBoolean("host.offLineMode");

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static boolean isAppInOffLineMode() {
        return offLineMode;
    }

    public static boolean daemonServiceEnabled() {
        return BuildConfig.daemonService;
    }
}
