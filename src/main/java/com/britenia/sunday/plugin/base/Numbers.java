package com.britenia.sunday.plugin.base;

/**
 * Decimal parsing with a default for null or invalid text.
 */
public class Numbers {

    public static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static long parseLong(String text, long def) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
