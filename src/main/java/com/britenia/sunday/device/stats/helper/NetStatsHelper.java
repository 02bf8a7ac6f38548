/*
 * Measures network traffic in received and sent bytes, trying three sources in order: the
 * xt_qtaguid stats file filtered to this app's UID, the device-wide /proc/net/dev counters, and
 * NetworkStatsManager summaries. The scopes differ, so figures from different sources are not
 * comparable. init stores a baseline in the static startUsage. Once that baseline is set, every
 * getNetSample subtracts it, so results count from the init call rather than from the raw
 * counters.
 */
package com.britenia.sunday.device.stats.helper;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;

import com.britenia.sunday.device.stats.StatsCollector;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Numbers;

import java.io.File;
import java.io.RandomAccessFile;

public class NetStatsHelper {

    /**
     * Holds the sample taken in init; it stays null until init runs, and while it is null samples
     * are returned unadjusted.
     */
    private static Usage startUsage = null;

    private NetStatsHelper() {
    }

    public static void init(Context context) {
        // The sample is taken before the assignment, so the first init stores raw counters. A
        // later init would store a sample already reduced by the earlier baseline.
        startUsage = getNetSample(context);
    }

    public static Usage getNetSample(Context context) {
        Usage dataUsage = getTrafficDataByFile();
        if (dataUsage == null) {
            dataUsage = getTrafficDataByDev();
            if (dataUsage == null) {
                dataUsage = getTrafficDataByApi(context);
            }
        }
        if (dataUsage == null) {
            return null;
        }
        // Example: a baseline rx of 5000 and a current rx of 8000 give 3000. Only the new Usage
        // object is changed, never the baseline. The subtraction is meaningful only when the
        // baseline and the sample came from the same source.
        if (startUsage != null) {
            dataUsage.txBytes = dataUsage.txBytes - startUsage.txBytes;
            dataUsage.rxBytes = dataUsage.rxBytes - startUsage.rxBytes;
        }
        return dataUsage;
    }


    private static Usage getTrafficDataByFile() {
        try {
            Usage dataUsage = new Usage();
            String content = FileUtil.readFileAsString(new File("/proc/net/xt_qtaguid/stats"));
            // When the global file cannot be read, the same stats are looked up under this
            // process's /proc entry.
            if (content == null) {
                int pid = Process.myPid();
                content = FileUtil.readFileAsString(new File("/proc/" + pid + "/net/xt_qtaguid/stats"));
            }
            String myUid = String.valueOf(Process.myUid());
            if (content != null) {
                String[] lines = content.trim().split("\n");
                // Starts at 1 to skip the header row. Columns are read by position: interface at
                // 1, UID at 3, received bytes at 5 and sent bytes at 7. Every row for this UID is
                // added in.
                for (int i = 1; i < lines.length; ++i) {
                    String[] segs = lines[i].split(" ");
                    String uId = segs[3];
                    if (myUid.equals(uId)) {
                        String iface = segs[1];
                        // This is a substring test, so any interface name containing "lo" is
                        // skipped, not only the loopback device.
                        if (iface != null && iface.contains("lo")) {
                            continue;
                        }
                        long rx = Numbers.parseLong(segs[5], 0L);
                        long tx = Numbers.parseLong(segs[7], 0L);
                        dataUsage.rxBytes += rx;
                        dataUsage.txBytes += tx;
                    }
                }
                // Returned even when no row matched the UID, so a zero result still stops the
                // fallback chain in getNetSample.
                return dataUsage;
            }
        } catch (Exception e) {
            
        }
        // Reached when both stats files are unreadable or any row fails to parse, which hands over
        // to /proc/net/dev.
        return null;
    }

    private static Usage getTrafficDataByApi(Context context) {
        // NetworkStatsManager needs API 23. On older devices this last source gives null, and so
        // does getNetSample.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkStatsManager networkStatsmanager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            Usage usage = new Usage();
            getNetworkStats(networkStatsmanager, ConnectivityManager.TYPE_WIFI, usage);
            getNetworkStats(networkStatsmanager, ConnectivityManager.TYPE_MOBILE, usage);
            getNetworkStats(networkStatsmanager, ConnectivityManager.TYPE_ETHERNET, usage);
            // Returned even if every query failed, in which case both totals are zero.
            return usage;
        }
        return null;
    }

    private static void getNetworkStats(NetworkStatsManager networkStatsmanager, int type, Usage usage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The window starts at the wall-clock time minus StatsCollector.appUptime(), so it
            // covers only traffic since the app started.
            long appStartTime = System.currentTimeMillis() - StatsCollector.appUptime();

            try {
                // A failure for one network type is swallowed here, so the other types are still
                // added.
                NetworkStats.Bucket bucket = networkStatsmanager.querySummaryForUser(type, null, appStartTime, System.currentTimeMillis());
                if (bucket != null) {
                    long rx = bucket.getRxBytes();
                    long tx = bucket.getTxBytes();
                    usage.txBytes += tx;
                    usage.rxBytes += rx;
                }
            } catch (Exception ignore) {
            }
        }
    }

    private static Usage getTrafficDataByDev() {
        RandomAccessFile reader = null;
        Usage dataUsage = new Usage();
        try {
            reader = new RandomAccessFile("/proc/net/dev", "r");
            // Skips the two header lines of /proc/net/dev.
            reader.readLine();
            reader.readLine();
            String line ;
            while ((line = reader.readLine()) != null) {
                // After splitting on whitespace, index 0 is the interface label, index 1 is
                // received bytes and index 9 is transmitted bytes, the first field of the transmit
                // group.
                String[] items = line.trim().split("\\s+");
                if ( ! items[0].contains("lo")) {
                    long rx = Numbers.parseLong(items[1], 0L);
                    long tx = Numbers.parseLong(items[9], 0L);
                    dataUsage.rxBytes += rx;
                    dataUsage.txBytes += tx;
                }
            }
        } catch (Exception e) {
            // A single malformed line discards the whole result and passes control on to the API
            // source.
            return null;
        } finally {
            IOUtil.close(reader);
        }
        return dataUsage;
    }

    /**
     * A mutable accumulator: the readers add into its fields, and getNetSample subtracts the
     * baseline from them in place.
     */
    public static class Usage {
        private long rxBytes;
        private long txBytes;

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }
    }
}
