package com.britenia.sunday.device.statistics;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Uptimes come from SystemClock.elapsedRealtime, which also advances during deep sleep, so the boot
 * and app start times derived from them stay fixed.
 */
class TimeUtil {
    private static long appStartMillis;
    public static void appStart() {
        appStartMillis = SystemClock.elapsedRealtime();
    }

    public static long getDeviceUptime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * If appStart has not run, appStartMillis is 0 and this returns the time since boot.
     */
    public static long getAppUpTime() {
        return SystemClock.elapsedRealtime() - appStartMillis;
    }

    public static String getFormattedTime(String dateFormat) {
        return getFormattedTime(dateFormat, System.currentTimeMillis());
    }

    public static String getFormattedTime(String dateFormat, long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        return format.format(new Date(timestamp));
    }

    /**
     * Local midnight of today, in the default time zone.
     */
    public static long getTodayTimestamp() {
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }

    public static long getPassedMillisOfToday() {
        return System.currentTimeMillis() - getTodayTimestamp();
    }
}
