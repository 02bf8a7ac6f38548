/*
 * Immutable CPU sample holding used and idle percentages; as StatsCollector builds it, the two add
 * up to 100, or both are 0 when no sample was read. toJson writes them under "used" and "idle".
 */
package com.britenia.sunday.device.stats;

import org.json.JSONException;
import org.json.JSONObject;

public class CpuStats {
    private final int used;
    private final int idle;

    public int getIdle() {
        return idle;
    }

    public int getUsed() {
        return used;
    }

    public CpuStats(int _used, int _idle)
    {
        used = _used;
        idle = _idle;
    }

    public JSONObject toJson()
    {
        final JSONObject jso_object = new JSONObject();
        try
        {
            jso_object.put("used", used);
            jso_object.put("idle", idle);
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
