/*
 * Immutable storage sample holding the used and free space of the app's storage directory and the
 * size of that directory, in whole MB as StatsCollector fills them. toJson writes them under
 * "used", "free" and "appUsed".
 */
package com.britenia.sunday.device.stats;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageStats {
    private final long used;
    private final long free;
    private final long appUsed;

    public long getFree() {
        return free;
    }

    public long getUsed() {
        return used;
    }

    public long getAppUsed() {
        return appUsed;
    }

    public StorageStats(long _used, long _free, long _app)
    {
        used = _used;
        free = _free;
        appUsed = _app;
    }

    public JSONObject toJson()
    {
        final JSONObject jso_object = new JSONObject();
        try
        {
            jso_object.put("free", free);
            jso_object.put("used", used);
            jso_object.put("appUsed", appUsed);
        }
        catch (JSONException e)
        {
        }
        return jso_object;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
