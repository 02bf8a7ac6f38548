/*
 * Immutable uptime sample: system time since boot and app time since StatsCollector loaded, both
 * in whole minutes as StatsCollector builds it. toJson writes them under "system" and "app".
 */
package com.britenia.sunday.device.stats;

import org.json.JSONException;
import org.json.JSONObject;

public class UptimeStats {
    private final long system;
    private final long app;

    public long getApp() {
        return app;
    }

    public long getSystem() {
        return system;
    }

    public UptimeStats(long _system, long _app)
    {
        system = _system;
        app = _app;
    }

    public JSONObject toJson()
    {
        final JSONObject jso_object = new JSONObject();
        try
        {
            jso_object.put("app", app);
            jso_object.put("system", system);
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
