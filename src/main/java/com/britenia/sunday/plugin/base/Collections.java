/*
 * Null-safe emptiness check: null counts as empty.
 */
package com.britenia.sunday.plugin.base;

import java.util.Collection;

/**
 * Null-safe collection checks.
 */
public class Collections {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
