/*
 * Immutable network traffic sample: received bytes as in and sent bytes as out, in whole MB when
 * StatsCollector builds it, or 0 and 0 when no usage was read. toJson writes them under "in" and
 * "out".
 */
package com.britenia.sunday.device.stats;

import org.json.JSONException;
import org.json.JSONObject;

public class FluxStats {
    private final long in;
    private final long out;

    public long getOut() {
        return out;
    }

    public long getIn() {
        return in;
    }

    public FluxStats(long _in, long _out)
    {
        in = _in;
        out = _out;
    }

    public JSONObject toJson()
    {
        final JSONObject jso_object = new JSONObject();
        try
        {
            jso_object.put("out", out);
            jso_object.put("in", in);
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
