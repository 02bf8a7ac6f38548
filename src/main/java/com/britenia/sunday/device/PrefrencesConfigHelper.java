/*
 * Loads boolean preference definitions from the asset prefrences.json into a static map keyed by
 * each item's key, and serves them by key or as a list. init runs its body once per process: the
 * flag is set before loading, so a failed or empty load is not retried. Each JSON object becomes a
 * PrefrencesItem, and for one feature key the default comes from AppInfo instead of the file.
 */
package com.britenia.sunday.device;

import com.britenia.sunday.plugin.base.AppInfo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrefrencesConfigHelper {


    /**
     * An item with a duplicate key replaces the earlier one. HashMap order is unspecified, so the
     * list from getPrefrences is not sorted by index.
     */
    private static final Map<String, PrefrencesItem> prefrences = new HashMap<>();

    private static List<String> products = new ArrayList<>();

    private static AtomicBoolean inited;


    static {
        products.clear();
        products.add("LiuLink_V310");
        inited = new AtomicBoolean(false);
    }

    public static void init() {
        // getAndSet marks loading done before it starts, so concurrent or later calls return at
        // once even if this load throws.
        if (inited.getAndSet(true)) {
            return;
        }
        try {
            prefrences.clear();
            InputStream inputStream = DevicePlugin.i().getResources().getAssets().open("prefrences.json");
            String string = stream2String(inputStream);
            JSONArray jsonArray = new JSONArray(string);
            int length = jsonArray.length();
            if (length == 0) {
                return;
            }
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The opt* getters fill missing fields with defaults: index 0, empty strings and
                // false booleans. An item without a key is stored under "".
                int index = jsonObject.optInt("index");
                String name = jsonObject.optString("name");
                String subTitle = jsonObject.optString("subTitle");
                String key = jsonObject.optString("key");
                boolean defaultValue = jsonObject.optBoolean("defaultValue");
                boolean reload = jsonObject.optBoolean("reload");

                // A case-insensitive match on this key replaces the JSON default with the value
                // AppInfo.isExoPlayerPreferred reports.
                if ("app.feature.exoplayer".equalsIgnoreCase(key)) {
                    defaultValue = AppInfo.isExoPlayerPreferred(DevicePlugin.i().getContext());
                }

                PrefrencesItem prefrencesItem = new PrefrencesItem(index, name, subTitle, key, defaultValue, reload);

                prefrences.put(key, prefrencesItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends lines with no separator, so newlines vanish, e.g. "[\n{}\n]" becomes "[{}]". It then
     * closes the buffered reader, the inner reader and the stream, in that order.
     */
    public static String stream2String(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(inputStreamReader);
        StringBuilder string = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            string.append(line);
        }
        close(br);
        close(inputStreamReader);
        close(inputStream);

        return string.toString();
    }

    /**
     * Accepts null and logs and swallows an IOException from close.
     */
    public static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static List<PrefrencesItem> getPrefrences() {
        // Returns a new list on each call, but the items are the same objects held in the map, so
        // their setters change what later lookups see.
        return new ArrayList<>(prefrences.values());
    }

    public static PrefrencesItem getPrefrencesItem(String key) {
        // Returns null for an unknown key or before init has loaded anything.
        return prefrences.get(key);
    }

    /**
     * One preference entry: title, subtitle, key, boolean default, reload flag and display index.
     */
    public static class PrefrencesItem {
        private String name;
        private String subTitle;
        private String key;
        private boolean defaultValue;
        private boolean reload;
        private int index;

        public PrefrencesItem(int index, String name, String subTitle, String key, boolean defaultValue, boolean reload) {
            this.name = name;
            this.subTitle = subTitle;
            this.key = key;
            this.defaultValue = defaultValue;
            this.reload = reload;
            this.index = index;
        }


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        public boolean getReload() {
            return reload;
        }

        public void setReload(boolean reload) {
            this.reload = reload;
        }

        public int getIndex() {
            return index;
        }
    }
}
