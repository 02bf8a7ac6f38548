/*
 * Reports whether a browser engine's classes can be found, by probing one known class per engine.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;

/**
 * Whether a browser engine's runtime is present.
 */
public class AppCfgMgr {

    /**
     * Uses this class's own loader, which may not be the loader the host context would use.
     */
    public static boolean canUseXWalk() {
        return hasClass("org.xwalk.core.XWalkAppVersion", AppCfgMgr.class.getClassLoader());
    }

    public static boolean canUseXWalk(Context context) {
        return hasClass("org.xwalk.core.XWalkAppVersion", context.getClassLoader());
    }

    public static boolean canUseX5(Context context) {
        return hasClass("com.tencent.smtt.sdk.QbSdk", context.getClassLoader());
    }

    static boolean hasClass(String name, ClassLoader loader) {
        try {
            // Passing false means the class is not initialized, so the probe runs no static code.
            // Catching Throwable also counts linkage errors as absent.
            Class.forName(name, false, loader);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
