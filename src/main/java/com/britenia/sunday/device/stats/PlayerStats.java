package com.britenia.sunday.device.stats;

import com.britenia.sunday.plugin.base.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stats snapshot: a creation time stamped at construction, the default zone's short name and
 * six sub-samples set through setters. getCtime and getTimezone return URL-encoded forms for query
 * strings, while toJson writes the raw values. toJson calls toJson on every sub-sample, so all six
 * must be set first, as StatsCollector.collect does before anything reads the snapshot.
 */
public class PlayerStats {
    /**
     * Pattern without zone, e.g. "yyyy/MM/dd HH:mm:ss"; the zone travels separately in timezone.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Fixed when the object is built, in the default zone, so the snapshot time is when collect
     * began, not when it was sent.
     */
    private final String ctime = format.format(new Date());
    /**
     * Short zone name, such as "GMT+08:00" for a zone without an abbreviation.
     */
    private final String timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    private CpuStats cpu;
    private MemStats mem;
    private FluxStats flux;
    private StorageStats storage;
    private UptimeStats uptime;
    private ConnStats conn;

    public PlayerStats()
    {
        Log.i("PlayerStats", String.format("player ctime was set to %s", ctime));
    }

    public String getCtime()
    {
        // Encoded for a query string: slashes become %2F, the space becomes '+' and colons become
        // %3A.
        return URLEncoder.encode(ctime);
    }

    public void setCpu(CpuStats _cpu) {
        cpu = _cpu;
    }

    public void setMem(MemStats _mem)
    {
        mem = _mem;
    }

    public void setFlux(FluxStats _flux)
    {
        flux = _flux;
    }

    public void setStorage(StorageStats _storage)
    {
        storage = _storage;
    }

    public void setUptime(UptimeStats _uptime)
    {
        uptime = _uptime;
    }

    public void setConn(ConnStats _conn)
    {
        conn = _conn;
    }

    public CpuStats getCpu() {
        return cpu;
    }

    public MemStats getMem() {
        return mem;
    }

    public FluxStats getFlux() {
        return flux;
    }

    public StorageStats getStorage() {
        return storage;
    }

    public UptimeStats getUptime() {
        return uptime;
    }

    public ConnStats getConn() {
        return conn;
    }

    public String getTimezone() {
        // URL-encoded for the query, like getCtime: '+' becomes %2B and a space becomes '+'.
        return URLEncoder.encode(timezone);
    }

    public JSONObject toJson()
    {
        final JSONObject jso_object = new JSONObject();
        try
        {
            jso_object.put("ctime", ctime);
            jso_object.put("timezone", timezone);
            // Each sub-sample is nested as its own JSON object, not as its string form.
            jso_object.put("cpu", cpu.toJson());
            jso_object.put("mem", mem.toJson());
            jso_object.put("flux", flux.toJson());
            jso_object.put("storage", storage.toJson());
            jso_object.put("uptime", uptime.toJson());
            jso_object.put("conn", conn.toJson());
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
