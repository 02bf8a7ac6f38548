/*
 * Immutable sample of the current connection: its type text, a quality number and a count of
 * disconnections, as read by StatsCollector.getConnSample. toJson writes them under "type",
 * "quality" and "disctimes", and toString returns that JSON text.
 */
package com.britenia.sunday.device.stats;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnStats {
    private final String type;
    private final int quality;
    private final int disctimes;

    public String getType() {
        return type;
    }

    public int getQuality() {
        return quality;
    }

    public int getDisctimes() {
        return disctimes;
    }

    public ConnStats(String _type, int _quality, int _disctimes)
    {
        type = _type;
        quality = _quality;
        disctimes = _disctimes;
    }

    public JSONObject toJson()
    {
        final JSONObject jso_object = new JSONObject();
        // A JSONException is swallowed, and the object is returned with whatever keys were written
        // before it.
        try
        {
            jso_object.put("type", type);
            jso_object.put("quality", quality);
            jso_object.put("disctimes", disctimes);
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
