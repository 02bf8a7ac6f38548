/*
 * Stores the values shared with the host in the "app_cache" SharedPreferences file. Every getter
 * and setter opens the file through sp, so all callers see the same preferences whichever context
 * they pass.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The key/value store shared with the host: one SharedPreferences file of the application context.
 */
public class CacheHelper {
    private static final String NAME = "app_cache";

    private static SharedPreferences sp(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        return (app != null ? app : context).getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getCacheString(Context context, String key, String def) {
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        return sp(context).getString(key, def);
    }

    public static boolean getCacheBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static int getCacheInt(Context context, String key, int def) {
        return sp(context).getInt(key, def);
    }

    public static void putCacheString(Context context, String key, String value) {
        // commit writes synchronously and its success flag is ignored. Each put is its own write.
        sp(context).edit().putString(key, value).commit();
    }

    public static void putCacheBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).commit();
    }

    public static void putCacheInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).commit();
    }

    public static void removeCache(Context context, String key) {
        sp(context).edit().remove(key).commit();
    }
}
