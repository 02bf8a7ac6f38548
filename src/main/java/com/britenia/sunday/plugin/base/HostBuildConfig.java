package com.britenia.sunday.plugin.base;

import android.content.Context;

/**
 * The host's BuildConfig class, loaded through the given context's class loader.
 */
public class HostBuildConfig {
    static final String NAME = "com.britenia.sunday.BuildConfig";

    public static Class<?> get(Context context) throws ClassNotFoundException {
        return context.getClassLoader().loadClass(NAME);
    }
}
