// Stand-in for the host app's IndexUrlHelper (not served by any registry): the server index URL.
package com.britenia.sunday.helper;

/** Index URL without trailing slash; defaults from System property {@code host.indexUrl}. */
public class IndexUrlHelper {
    public static String indexUrl = System.getProperty("host.indexUrl", "http://127.0.0.1:8080");

    public static String getIndexUrl() {
        return indexUrl;
    }
}
