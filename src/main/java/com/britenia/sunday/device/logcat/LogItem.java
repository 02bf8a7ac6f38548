package com.britenia.sunday.device.logcat;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One console line; {@link #toString()} is the text written to the log file.
 */
public class LogItem {
    private static final String LEVELS = "VDIWE";
    private final String msg;
    private final int level;
    private final long timeMillis;

    public LogItem(String msg, int level, long timeMillis) {
        this.msg = msg;
        this.level = level;
        this.timeMillis = timeMillis;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss.SSS L msg", L one of V D I W E for android.util.Log levels 2..6 (the only levels logged).
     */
    @Override
    public String toString() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
        return time + " " + LEVELS.charAt(level - Log.VERBOSE) + " " + msg;
    }
}
