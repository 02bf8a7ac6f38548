/*
 * getAppVersionCode takes the host context from the env and reads its own package's PackageInfo,
 * so the result is the host's version code.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.britenia.plugin.core.IPluginEnv;

/**
 * Host facts read through the plug-in env.
 */
public class PluginEnvCompat {

    /**
     * versionCode of the host package; 0 when unknown.
     */
    public static long getAppVersionCode(IPluginEnv env) {
        return env == null ? 0 : versionCode(env.getHostContext());
    }

    static long versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28, getLongVersionCode also carries the major version in the upper 32 bits;
            // before that only the int versionCode exists.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            // Any failure gives 0, including a null host context.
            return 0;
        }
    }
}
