/*
 * Both methods read from the given context's own resources, so a plug-in context gives plug-in
 * strings.
 */
package com.britenia.sunday.plugin.base.ui;

import android.content.Context;

/**
 * Strings and locale of a context's resources.
 */
public class LanguageHelper {

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static boolean isEnglishLocale(Context context) {
        // Only the language is compared, so en_US and en_GB both count as English.
        return "en".equals(context.getResources().getConfiguration().locale.getLanguage());
    }
}
