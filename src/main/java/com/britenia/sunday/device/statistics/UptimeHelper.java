/*
 * Records today's app and device uptime as one cached entry per boot and app start, keyed
 * "day@boot minute@app start minute". doCalc runs from the constructor and periodically. It drops
 * entries of other days and rewrites the current run's entry, with both uptimes clipped to the
 * time passed since midnight. getAppTodayTotalUptime sums the app uptimes of today's entries.
 * getDeviceTodayTotalUptime takes the largest device uptime per boot, so several app runs in one
 * boot count once. Both totals use live values for the current run and are capped at the time
 * passed today.
 */
package com.britenia.sunday.device.statistics;

import android.os.SystemClock;

import com.britenia.sunday.device.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class UptimeHelper {
    private static final String DATE_FORMAT = "yyyyMMdd";

    public static final String KEY_STAT_UP_TIMES = "StatUpTimesV2";

    public static final String
            APP_UPTIME = "appUptime";

    private UptimeHelper() {
        // The first i() therefore writes an entry for the current run straight away.
        doCalc();
    }

    public void doCalc() {
        String todayDateStr = TimeUtil.getFormattedTime(DATE_FORMAT);
        JSONObject cachedData = getStoreUptime();
        if (cachedData == null) cachedData = new JSONObject();
        Iterator<String> keySet = cachedData.keys();
        while (keySet.hasNext()) {
            String key = keySet.next();
            JSONObject item = cachedData.optJSONObject(key);
            // Entries not dated today are removed, and because the whole object is stored again
            // below, only today's entries persist.
            if (!key.startsWith(todayDateStr)) {
                onGetBeforeData(key, item);
                keySet.remove();
            }
        }
        // Each call overwrites the current run's entry, so it always holds that run's latest
        // uptimes.
        String cacheKey = genCacheKey(todayDateStr);
        JSONObject item = new JSONObject();
        try {
            item.put(APP_UPTIME, calcAppUptime());
            item.put(DEVICE_UPTIME, calcDeviceUptime());
            cachedData.put(cacheKey, item);
        } catch (JSONException e) {
        }
        storeUptime(cachedData);
    }

    private void onGetBeforeData(String dateStr, JSONObject data) {

    }

    private JSONObject getStoreUptime() {
        JSONObject data = null;
        try {
            String stats = Utils.getCacheString(KEY_STAT_UP_TIMES, null);
            data = new JSONObject(stats);
        } catch (Exception e) {
        }
        return data;
    }

    public static UptimeHelper i() {
        return Holder.INSTANCE;
    }

    private String genCacheKey() {
        return String.format("%s@%s@%s",
                TimeUtil.getFormattedTime(DATE_FORMAT),
                getDeviceFormattedBootTime(),
                getAppFormattedStartTime());
    }

    private String getAppFormattedStartTime() {
        long appStartTimestamp = ((System.currentTimeMillis() - TimeUtil.getAppRealtime()) / 1000) * 1000;
        return TimeUtil.getFormattedTime("yyyyMMddHHmm", appStartTimestamp);
    }

    private String getDeviceFormattedBootTime() {
        // Boot wall time is now minus elapsedRealtime, truncated to seconds and keyed by minute,
        // so the key stays the same across calls.
        long deviceStartTimestamp = ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000) * 1000;
        return TimeUtil.getFormattedTime("yyyyMMddHHmm", deviceStartTimestamp);
    }

    private String genCacheKey(String day) {
        return String.format("%s@%s@%s", day, getDeviceFormattedBootTime(), getAppFormattedStartTime());
    }

    /**
     * An app started before midnight only counts time since midnight. For example, with 3,600,000
     * ms passed today and 7,200,000 ms of app uptime, the result is 3,600,000.
     */
    private long calcAppUptime() {
        long passedMillisOfToday = TimeUtil.getPassedMillisOfToday();
        long appUptime = TimeUtil.getAppUpTime();
        return Math.min(passedMillisOfToday, appUptime);
    }

    public static final String DEVICE_UPTIME = "deviceUptime";

    private long calcDeviceUptime() {
        long passedMillisOfToday = TimeUtil.getPassedMillisOfToday();
        // uptimeMillis counts since boot, excluding deep sleep, and is clipped the same way to
        // time since midnight.
        long deviceUpTimeMillis = SystemClock.uptimeMillis();
        return Math.min(passedMillisOfToday, deviceUpTimeMillis);
    }

    private void storeUptime(JSONObject object) {
        Utils.setCache(KEY_STAT_UP_TIMES, object.toString());
    }

    private static class Holder {
        private static final UptimeHelper INSTANCE = new UptimeHelper();
    }

    private AtomicInteger timeCounter = new AtomicInteger(0);

    public long getAppTodayTotalUptime() {
        JSONObject cachedData = getStoreUptime();
        // Without a readable store, only the current run's app uptime is returned.
        if (cachedData == null) return calcAppUptime();
        Iterator<String> keySet = cachedData.keys();
        long todayAppUptime = 0L;
        String todayDateStr = TimeUtil.getFormattedTime(DATE_FORMAT);
        String cacheKey = genCacheKey();
        while (keySet.hasNext()) {
            String key = keySet.next();
            JSONObject item = cachedData.optJSONObject(key);
            // An exact key match is the current run, so its live value replaces the stored one.
            if (key.equals(cacheKey)) {
                todayAppUptime += calcAppUptime();
            } else if (key.startsWith(todayDateStr)) {
                todayAppUptime += item.optLong(APP_UPTIME);
            }
        }
        long dayMillis = TimeUtil.getPassedMillisOfToday();
        // Overlapping runs or clock changes can push the sum past the time passed today, so the
        // result is capped there.
        if (todayAppUptime > dayMillis) {
            return dayMillis;
        }
        return todayAppUptime;
    }

    public long getDeviceTodayTotalUptime() {
        JSONObject cachedData = getStoreUptime();
        if (cachedData == null) return calcDeviceUptime();
        Iterator<String> iterator = cachedData.keys();
        long todayDeviceUptime = 0L;
        String todayDateStr = TimeUtil.getFormattedTime(DATE_FORMAT);
        String originalKey = genCacheKey();
        // Removing the app start part leaves "day@boot minute", which matches every entry of the
        // current boot.
        String bootKeyPrefix = originalKey.substring(0, originalKey.lastIndexOf('@'));
        // device uptime per boot; several app starts within one boot count once
        Map<String, Long> bootUptimes = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject item = cachedData.optJSONObject(key);
            if (key.startsWith(todayDateStr)) {
                if (key.startsWith(bootKeyPrefix)) {
                    // All entries of the current boot collapse into one live value under its boot
                    // time.
                    bootUptimes.put(getDeviceFormattedBootTime(), calcDeviceUptime());
                } else {
                    String bootTime = parseBootTimestampFromCacheKey(key);
                    Long bootUptime = bootUptimes.get(bootTime);
                    if (bootUptime == null) {
                        bootUptime = 0L;
                    }
                    // Device uptime since boot only grows, so the largest entry of a boot covers
                    // its earlier ones. For example, runs storing 3,000,000 and 5,000,000 count as
                    // 5,000,000.
                    bootUptimes.put(bootTime, Math.max(bootUptime, item.optLong(DEVICE_UPTIME)));
                }
            }
        }
        for (Map.Entry<String, Long> entry : bootUptimes.entrySet()) {
            todayDeviceUptime += entry.getValue();
        }
        long dayMillis = TimeUtil.getPassedMillisOfToday();
        if (todayDeviceUptime > dayMillis) {
            return dayMillis;
        }
        return todayDeviceUptime;
    }

    private String parseBootTimestampFromCacheKey(String cacheKey) {
        // Returns the text between the first and last '@', so "D@B@A" gives "B".
        return cacheKey.substring(cacheKey.indexOf('@') + 1, cacheKey.lastIndexOf('@'));
    }

    /**
     * Writes days, hours, minutes and seconds with Chinese unit suffixes, leaving out zero units.
     * For example, 90,061,000 ms gives "1天1小时1分1秒", and under 1,000 ms gives an empty string.
     */
    public static String formatTime(long millis) {
        StringBuilder strBuilder = new StringBuilder();
        long day = 24 * 60 * 60 * 1000L, hour = 60 * 60 * 1000L, min = 60 * 1000L, second = 1000L;
        if (millis / day > 0) {
            strBuilder.append(millis / day).append("天");
        }
        millis = millis % day;
        if (millis / hour > 0) {
            strBuilder.append(millis / hour).append("小时");
        }
        millis %= hour;
        if (millis / min > 0) {
            strBuilder.append(millis / min).append("分");
        }
        millis %= min;
        if (millis / second > 0) {
            strBuilder.append(millis / second).append("秒");
        }
        return strBuilder.toString();
    }
}
