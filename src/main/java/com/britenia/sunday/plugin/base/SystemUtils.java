/*
 * getPropString reads a system property through the hidden SystemProperties class.
 */
package com.britenia.sunday.plugin.base;

import android.text.TextUtils;

/**
 * System property access.
 */
public class SystemUtils {

    /**
     * android.os.SystemProperties.get by reflection; def when empty or failing.
     */
    public static String getPropString(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // get is static, so invoke takes a null receiver; the result is null or empty when the
            // key is unset.
            String value = (String) clazz.getMethod("get", String.class).invoke(null, key);
            return TextUtils.isEmpty(value) ? def : value;
        } catch (Exception e) {
            return def;
        }
    }
}
