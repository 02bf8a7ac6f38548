/*
 * Adapts JSON arguments to FileCacheMgr, using the device plugin's context. Writes report
 * "SUCCESS" or "ERROR", and reads return the stored text or an empty string.
 */
package com.britenia.sunday.device.cache;

import android.content.Context;
import android.text.TextUtils;

import com.britenia.sunday.device.DevicePlugin;

import org.json.JSONObject;

/**
 * @Package com.britenia.sunday.device.cache
 * @Description:
 */
public class FileCacheUtil {
    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";

    /**
     * optString gives "" for absent fields, so a missing key returns "ERROR". A missing value
     * stores "" and so removes the entry, and reports "SUCCESS".
     */
    public static String setCache(JSONObject innerArgs) {
        if (innerArgs == null) {
            return "ERROR";
        }
        String key = innerArgs.optString(KEY_KEY);
        String value = innerArgs.optString(KEY_VALUE);
        Context context = DevicePlugin.i().getContext();
        boolean result = FileCacheMgr.I.putCache(context, key, value);
        return result ? "SUCCESS" : "ERROR";
    }

    /**
     * A null argument, a cache miss, an error or an empty stored value all come back as "".
     */
    public static String getCache(JSONObject innerArgs) {
        if (innerArgs == null) {
            return "";
        }
        String key = innerArgs.optString(KEY_KEY);
        Context context = DevicePlugin.i().getContext();
        String value = FileCacheMgr.I.getCache(context, key);
        return TextUtils.isEmpty(value) ? "" : value;
    }
}
