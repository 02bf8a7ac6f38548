package com.britenia.sunday.device.foreground.model;

/**
 * Time range in epoch milliseconds, start inclusive and end exclusive.
 */
public class TimeRange {
    private final long start;
    private final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public boolean timeInRange() {
        long now = System.currentTimeMillis();
        return start <= now && now < end;
    }
}
