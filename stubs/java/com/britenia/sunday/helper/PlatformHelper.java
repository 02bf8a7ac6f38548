// Stand-in for the host app's PlatformHelper (not served by any registry): the platforms the host knows.
package com.britenia.sunday.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Platforms by name; by default one, "local", whose entrance and preload URLs are the index URL. */
public class PlatformHelper {
    public static final Map<String, Urls> platforms = new LinkedHashMap<>();

    static {
        platforms.put("local", new Urls(IndexUrlHelper.getIndexUrl(), "", IndexUrlHelper.getIndexUrl()));
    }

    public static List<String> getAllPlatform() {
        return new ArrayList<>(platforms.keySet());
    }

    public static Object getUrlsByKey(String key) {
        return platforms.get(key);
    }

    /** Entrance, message and preload URL. */
    public static class Urls {
        public String first;
        public String second;
        public String third;

        public Urls(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}
