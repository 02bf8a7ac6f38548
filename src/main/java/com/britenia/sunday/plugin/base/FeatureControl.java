package com.britenia.sunday.plugin.base;

import android.content.Context;

/**
 * Which offline mode the host offers.
 */
public class FeatureControl {

    /**
     * Hosts from versionCode 51782 on (the gate of the offline switch in SettingActivityV3).
     */
    public static boolean isOfflineModeV2Enabled(Context context) {
        return PluginEnvCompat.versionCode(context) >= 51782;
    }

    /**
     * The host's AppVersion offers isAppInOffLineMode().
     */
    public static boolean isOfflineModeV1Enabled(Context context) {
        try {
            context.getClassLoader().loadClass("com.britenia.sunday.version.AppVersion").getMethod("isAppInOffLineMode");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
