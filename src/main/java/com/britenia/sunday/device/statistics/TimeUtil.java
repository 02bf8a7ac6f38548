package com.britenia.sunday.device.statistics;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Uptimes come from SystemClock.uptimeMillis, which does not advance during deep sleep. The boot and
 * app start times in the stores' keys come from elapsedRealtime, which does, so they stay fixed.
 */
class TimeUtil {
    private static long appStartMillis;
    private static long appStartRealtime;
    public static void appStart() {
        appStartMillis = SystemClock.uptimeMillis();
        appStartRealtime = SystemClock.elapsedRealtime();
    }

    public static long getDeviceUptime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * If appStart has not run, appStartMillis is 0 and this returns the time since boot.
     */
    public static long getAppUpTime() {
        return SystemClock.uptimeMillis() - appStartMillis;
    }

    /**
     * Time since appStart, deep sleep included, for the wall time of the app start.
     */
    public static long getAppRealtime() {
        return SystemClock.elapsedRealtime() - appStartRealtime;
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
