/*
 * Gives a new mutable ArrayList per call, never a shared one.
 */
package com.britenia.libs.downloader.util;

import java.util.ArrayList;
import java.util.List;

public class Lists {

    public static <T> List<T> emptyList() {
        return new ArrayList<T>();
    }
}
