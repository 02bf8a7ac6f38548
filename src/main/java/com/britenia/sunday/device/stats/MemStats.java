package com.britenia.sunday.device.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable memory sample holding system total and available memory, the app's proportional set
 * size, and the VM heap limit, all in whole MB as StatsCollector fills them. toJson writes them
 * under "total", "free", "app" and "max", and toString returns that text.
 */
public class MemStats {
    private final long total;
    private final long free;
    private final long app;
    private final long max;

    public long getFree() {
        return free;
    }

    public long getTotal() {
        return total;
    }

    public long getApp() {
        return app;
    }

    public long getMax() {
        return max;
    }

    public MemStats(long _total, long _free, long _app, long _max)
    {
        total = _total;
        free = _free;
        app = _app;
        max = _max;
    }

    /**
     * Field order in the JSON is not guaranteed by JSONObject, so readers should use the key
     * names.
     */
    public JSONObject toJson()
    {
        final JSONObject jso_object = new JSONObject();
        try
        {
            jso_object.put("total", total);
            jso_object.put("free", free);
            jso_object.put("app", app);
            jso_object.put("max", max);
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
