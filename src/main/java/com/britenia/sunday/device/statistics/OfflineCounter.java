/*
 * Counts, per local calendar day, how many connectivity-change broadcasts arrive while the device
 * has no network, and keeps the tally as a small JSON record in the cache under KEY_OFFLINE_COUNT.
 * setNetworkChangeReceiver registers one receiver per process, and each broadcast that finds no
 * network calls incTodayOfflineCount. That method reads the cached record, restarts it when its
 * date is not today's, increments it and writes it back. getOfflineCount reads the same record and
 * returns 0 unless it belongs to today. Day keys come from RunningInfoReporter.getTodayTimestamp,
 * and shutdown unregisters the receiver.
 */
package com.britenia.sunday.device.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.plugin.base.NetTools;
import com.britenia.sunday.plugin.base.Worker;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineCounter {

    public static final String KEY_OFFLINE_COUNT = "OffLineCountV2";
    private static BroadcastReceiver networkChangedReceiver;
    /**
     * Once set it stays true, because shutdown does not clear it, so any later call to
     * setNetworkChangeReceiver in the same process returns at once.
     */
    private static boolean inited = false;

    public static void setNetworkChangeReceiver() {
        if (inited) {
            return;
        }

        inited = true;

        final Context context = DevicePlugin.i().getContext();

        // Unregisters any receiver held in the static field before it is replaced; on the first
        // call the field is null and shutdown returns immediately.
        shutdown();

        networkChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Checks the state at delivery time, so a broadcast for losing the network adds 1
                // and the broadcast for getting it back finds a network and adds nothing.
                boolean connected = isNetworkConnected(context);
                if (!connected) {
                    incTodayOfflineCount();
                }
            }
        };

        IntentFilter networkChangedFilter = new IntentFilter();
        networkChangedFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registration is posted to Worker.M instead of being done inline; if registerReceiver
        // throws, the error is swallowed and no counting happens.
        Worker.M.post(() -> {
            try {
                context.registerReceiver(networkChangedReceiver, networkChangedFilter);
            } catch (Exception ignored) {

            }
        });
    }

    /**
     * Throws NullPointerException for a null context, which the receiver's onReceive would pass
     * straight through.
     */
    private static boolean isNetworkConnected(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }

        return NetTools.getNetState(context) != NetTools.NetState.NONE;
    }

    /**
     * Returns early when no receiver was ever built; unregister failures, such as a receiver that
     * was never registered, are swallowed, and the field is left set.
     */
    public static void shutdown() {
        if (networkChangedReceiver == null) {
            return;
        }
        Context context = DevicePlugin.i().getContext();
        try {
            context.unregisterReceiver(networkChangedReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: a cache of {"date":T,"count":3} with T equal to today's midnight gives 3; a record
     * from yesterday, no record or unparseable text gives 0.
     */
    public static long getOfflineCount() {
        DailyOffline dailyOffline = new DailyOffline();
        String data = Utils.getCacheString(KEY_OFFLINE_COUNT, null);
        if (null != data) {
            // If parsing fails, date stays at the default 0, which cannot equal today's timestamp,
            // so the method falls through to 0.
            dailyOffline.parseFrom(data);
            if (dailyOffline.getDate() == RunningInfoReporter.getTodayTimestamp()) {
                return dailyOffline.getCount();
            }
        }

        return 0;
    }

    private static void incTodayOfflineCount() {
        // Seeded with today and 0, so the no-cache branch and a failed parse both end with a count
        // of 1.
        DailyOffline dailyOffline = new DailyOffline(RunningInfoReporter.getTodayTimestamp(), 0);
        String data = Utils.getCacheString(KEY_OFFLINE_COUNT, null);
        if (null != data) {
            dailyOffline.parseFrom(data);
            // A stale day restarts the tally: a cached {"date":yesterday,"count":5} becomes today
            // with count 0, then 1 after increment.
            if (dailyOffline.getDate() != RunningInfoReporter.getTodayTimestamp()) {
                dailyOffline.setDate(RunningInfoReporter.getTodayTimestamp());
                dailyOffline.setCount(0);
            }
            dailyOffline.increment();
        } else {
            dailyOffline.increment();
        }

        // Writes back the full record even when only the count changed, so the date key is always
        // stored next to the count.
        Utils.setCache(KEY_OFFLINE_COUNT, dailyOffline.toJSONString());
    }

    /**
     * Mutable pair of a midnight timestamp in epoch milliseconds and that day's count, serialized
     * as {"date":…,"count":…}.
     */
    private static class DailyOffline {

        private long date;
        private long count;

        public DailyOffline() {

        }

        public DailyOffline(long date, long count) {
            this.date = date;
            this.count = count;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }


        public void increment() {
            this.count++;
        }

        public String toJSONString() {
            JSONObject object = new JSONObject();
            try {
                object.put("date", this.date);
                object.put("count", this.count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }

        /**
         * Missing keys read as 0 through optLong; text that is not JSON throws inside the try, and
         * the fields keep their previous values.
         */
        public void parseFrom(String data) {
            try {
                JSONObject object = new JSONObject(data);
                this.date = object.optLong("date");
                this.count = object.optLong("count");
            } catch (Exception e) {

            }
        }
    }
}
