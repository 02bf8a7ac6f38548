/*
 * Measures this app's network bytes by summing its rows in the kernel's per-UID stats file, and
 * keeps one cached entry per app run per day. init reads the file once as a baseline, and every
 * later reading is the file total minus baseBucket. On a day change the baseline is reset to the
 * current total, so the new day starts near zero. doCalc runs periodically: it detects the day
 * change and stores the reading at most once per two minutes of uptime. Each entry is keyed by
 * date and app start minute. getTodayTotalTrafficData sums today's stored entries, using a fresh
 * reading for the current run.
 */
package com.britenia.sunday.device.statistics;

import android.os.SystemClock;

import com.britenia.sunday.device.Utils;
import com.britenia.sunday.plugin.base.FileUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficStatisticHelper {
    private static final String DATE_FORMAT = "yyyyMMdd";
    public static final String KEY_TRAFFIC_STORE = "TrafficStatsV2";
    private static final long STORE_INTERVAL = 2 * 60 * 1000L;
    static final File STATS_FILE = new File("/proc/net/xt_qtaguid/stats");
    /**
     * getTrafficBucket returns this same object on every call, so a caller that keeps it sees it
     * overwritten on the next reading.
     */
    private Bucket tempBucket = new Bucket();
    static boolean inited = false;
    private static Bucket launchBucket = null;
    private static Bucket baseBucket = null;

    private TrafficStatisticHelper() {
    }

    public static TrafficStatisticHelper i() {
        return Holder.INSTANCE;
    }

    public void init() {
        if (inited) return;
        inited = true;
        launchBucket = getTrafficDataByFile();
        // The copy keeps baseBucket a separate object from launchBucket.
        baseBucket = new Bucket(launchBucket);
        // Seeding dateStamp keeps the first doCalc on the same day from treating the day as
        // changed.
        dateStamp = TimeUtil.getTodayTimestamp();
    }

    public static class Holder {
        private static final TrafficStatisticHelper INSTANCE = new TrafficStatisticHelper();
    }

    private long lastStoreTimestamp;
    private long dateStamp = 0L;

    public void doCalc() {
        long currentDateStamp = TimeUtil.getTodayTimestamp();
        if (dateStamp != currentDateStamp) {
            dateStamp = currentDateStamp;
            onDateChanged();
        }
        long now = SystemClock.uptimeMillis();
        // lastStoreTimestamp starts at 0, so the first doCalc stores as soon as uptime is at least
        // 120,000 ms.
        if (now - lastStoreTimestamp >= STORE_INTERVAL) {
            lastStoreTimestamp = now;
            storeNetworkTrafficBytes();
        }
    }

    private void onDateChanged() {
        // The new baseline makes the current run's entry for the new day start from the bytes used
        // since midnight detection.
        baseBucket = getTrafficDataByFile();
        storeNetworkTrafficBytes();
    }

    public Bucket getTodayTotalTrafficData() {
        JSONObject cacheData = getStoreBucket();
        // Without a readable store, only the current run's reading is returned.
        if (cacheData == null) return getTrafficBucket();
        Iterator<String> keySet = cacheData.keys();
        long rxTotal = 0;
        long txTotal = 0;
        String cacheKey = genCacheKey();
        String todayStr = TimeUtil.getFormattedTime(DATE_FORMAT);
        while (keySet.hasNext()) {
            String key = keySet.next();
            if (key.startsWith(todayStr)) {
                // The current run's key uses the live reading rather than the possibly
                // two-minute-old stored value.
                if (key.startsWith(cacheKey)) {
                    Bucket bucket = getTrafficBucket();
                    rxTotal += bucket.getRxBytes();
                    txTotal += bucket.getTxBytes();
                } else {
                    String item = cacheData.optString(key);
                    Bucket innerBucket = Bucket.parse(item);
                    rxTotal += innerBucket.getRxBytes();
                    txTotal += innerBucket.getTxBytes();
                }
            } else {
                // Removing through the iterator drops older days only from this in-memory copy.
                // The copy is not written back here.
                keySet.remove();
            }
        }
        return new Bucket(rxTotal, txTotal);
    }

    public void storeNetworkTrafficBytes() {
        storeBucket(getTrafficBucket());
    }

    private Bucket getTrafficBucket() {
        Bucket bucket = getTrafficDataByFile();
        // For example, a file total rx of 5,000 with a baseline of 1,200 gives 3,800 bytes for
        // this run today.
        tempBucket.setRxBytes(bucket.getRxBytes() - baseBucket.getRxBytes());
        tempBucket.setTxBytes(bucket.getTxBytes() - baseBucket.getTxBytes());
        return tempBucket;
    }

    private String genCacheKey() {
        return String.format("%s@%s",
                TimeUtil.getFormattedTime(DATE_FORMAT),
                getAppFormattedStartTime());
    }

    private String getAppFormattedStartTime() {
        // App start wall time is now minus the time since the app start, deep sleep included,
        // truncated to whole seconds. For example, now 10:00:00.000 with 5,400,500 ms gives
        // 08:29:59.500, then 08:29:59.000, formatted as minute "0829".
        long appStartTimestamp = ((System.currentTimeMillis() - TimeUtil.getAppRealtime()) / 1000) * 1000;
        return TimeUtil.getFormattedTime("yyyyMMddHHmm", appStartTimestamp);
    }

    private void storeBucket(Bucket bucket) {
        // Reads the whole stored object, replaces only this run's key and writes it back, so the
        // entries of other runs are kept.
        if (bucket == null) return;
        JSONObject data = getStoreBucket();
        if (data == null) {
            data = new JSONObject();
        }
        try {
            data.put(genCacheKey(), bucket.toJSON());
        } catch (JSONException e) {
        }
        Utils.setCache(KEY_TRAFFIC_STORE, data.toString());
    }

    private static JSONObject getStoreBucket() {
        try {
            // Any exception while reading or parsing yields null, which callers treat as having no
            // store.
            String bucketString = Utils.getCacheString(KEY_TRAFFIC_STORE, null);
            return new JSONObject(bucketString);
        } catch (Exception e) {
        }
        return null;
    }

    public static Bucket getTrafficDataByFile() {
        Bucket bucket = new Bucket(0, 0);
        try {
            String content = FileUtil.readFileAsString(STATS_FILE);
            String myUid = String.valueOf(android.os.Process.myUid());
            if (content != null) {
                String[] lines = content.trim().split("\n");
                // first line is the header; columns: 1 = iface, 3 = uid, 5 = rx bytes, 7 = tx bytes
                for (int i = 1; i < lines.length; i++) {
                    // Fields are split on single spaces, and the parsed columns follow the
                    // positions noted above.
                    String[] segs = lines[i].split(" ");
                    String uId = segs[3];
                    if (myUid.equals(uId)) {
                        String iface = segs[1];
                        // Rows whose interface name contains "lo" are left out. All other rows for
                        // this UID are added together.
                        if (!(iface != null && iface.contains("lo"))) {
                            long rxBytes = tryParseLong(segs[5], 0);
                            long txBytes = tryParseLong(segs[7], 0);
                            bucket.addRxBytes(rxBytes);
                            bucket.addTxBytes(txBytes);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bucket;
    }

    /**
     * defVal is widened to long, and an unparsable number yields it.
     */
    private static long tryParseLong(String longString, int defVal) {
        try {
            return Long.parseLong(longString);
        } catch (Exception e) {

        }
        return defVal;
    }
}
