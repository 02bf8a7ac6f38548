/*
 * Holds the time windows parsed from a JSON config and reports whether the current time lies in
 * any of them. parse reads the array under "timeRangeList" and keeps each object entry whose start
 * and end are both present and not negative. It returns the shared empty instance NONE when the
 * config is null, lacks the array, or throws while parsing.
 */
package com.britenia.sunday.device.foreground.model;

import com.britenia.sunday.plugin.base.Collections;
import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RangeList {
    private static final String TAG = "RangeList";
    /**
     * Shared empty result; add is private and only parse calls it, on new lists, so NONE stays
     * empty and isEmpty can also spot it by identity.
     */
    private static final RangeList NONE = new RangeList();
    private List<TimeRange> rangeList;

    private RangeList() {
        rangeList = new ArrayList<>();
    }

    public List<TimeRange> getRangeList() {
        return rangeList;
    }

    private void add(TimeRange range) {
        rangeList.add(range);
    }

    /**
     * Returns true on the first matching range and skips null entries; no ranges means false.
     */
    public boolean timeInRange() {
        if (Collections.isEmpty(rangeList)) {
            return false;
        }

        for (TimeRange range : rangeList) {
            if (range != null && range.timeInRange()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return this == NONE || Collections.isEmpty(rangeList);
    }

    public static RangeList parse(JSONObject config) {
        if (config == null) {
            Log.i(TAG, "config is empty.");
            return NONE;
        }

        try {
            JSONArray configArr = config.optJSONArray("timeRangeList");
            if (configArr == null) {
                Log.i(TAG, "timeRangeList is null.");
                return NONE;
            }

            int length = configArr.length();
            // A new list per call, so an array whose entries are all skipped yields an empty list
            // rather than NONE, and isEmpty is still true.
            RangeList list = new RangeList();
            for (int i = 0; i < length; i++) {
                JSONObject item = configArr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // The default -1 marks a missing or non-numeric value; for example {"start": 0}
                // gets end -1 and the entry is skipped with a log line.
                long start = item.optLong("start", -1);
                long end = item.optLong("end", -1);
                if (start < 0 || end < 0) {
                    Log.i(TAG, String.format("invalid config -> start: %s; end：%s", start, end));
                    continue;
                }
                TimeRange range = new TimeRange(start, end);
                list.add(range);
            }
            return list;
        } catch (Exception e) {
            Log.i(TAG, "parse force foreground config error", e);
            return NONE;
        }
    }
}
