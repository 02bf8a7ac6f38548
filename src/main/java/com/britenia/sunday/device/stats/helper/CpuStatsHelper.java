/*
 * Samples overall CPU activity as a pair of figures, a total and the part of it that was used. The
 * preferred source is /proc/stat, whose aggregate line is read twice 200 ms apart so that the
 * result covers only that interval. The fallback parses one summary line from the output of top.
 * Callers get null when neither source yields a value, and can derive a load ratio as used divided
 * by total.
 */
package com.britenia.sunday.device.stats.helper;

import android.text.TextUtils;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Numbers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class CpuStatsHelper {

    /**
     * Falls back to top whenever the file path returns null, including when the counters did not
     * move during the sleep. A call can therefore block for the 200 ms sleep and then also wait
     * for the top process.
     */
    public static CpuTime getCpuSample() {
        CpuTime cpuTime = getCpuUsageByFile();
        if (cpuTime == null) {
            cpuTime = getTopUsage();
        }
        return cpuTime;
    }

    private static CpuTime getTopUsage() {
        Runtime rt = Runtime.getRuntime();
        Process pr = null;
        BufferedReader in = null;
        try {
            pr = rt.exec("top -n 1");
            in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.ROOT);
                // Only a summary line shaped like "a user + b sys + c idle = total" passes this
                // filter. For example, "10 user + 5 sys + 85 idle = 100" gives total 100, the term
                // " 85 idle " gives 85, and the method returns used 15.
                if (!TextUtils.isEmpty(line) && line.contains("user") && line.contains("idle") && line.contains("+") && line.contains("=")) {
                    Log.i("StatsCollector", line);
                    // The total is taken after the last '=', and the '+'-separated terms
                    // before it are searched for the idle figure.
                    int index = line.lastIndexOf("=");
                    String totalLine = line.substring(index + 1).trim();
                    Integer total = Numbers.parseInt(totalLine, 0);

                    String left = line.substring(0, index);
                    String[] items = left.trim().split("\\+");
                    for (String value : items) {
                        if (value.contains("idle")) {
                            value = value.replace("idle", "").trim();
                            // Used is total minus idle, so any other terms in the line only matter
                            // through the total. If no term contains "idle", the loop moves on to
                            // the next matching line.
                            Integer used = total - Numbers.parseInt(value, 0);
                            return new CpuTime(total, used);
                        }
                    }
                }
            }
        } catch (Exception err) {
            // ignore
        } finally {
            // Runs on every exit, including the early return, so the reader is closed and the top
            // process is destroyed each time.
            IOUtil.close(in);
            if (pr != null) {
                pr.destroy();
            }
        }

        // Reached when the output ends without a matching line, or after any exception, which is
        // swallowed above.
        return null;
    }

    private static CpuTime getCpuUsageByFile() {
        BufferedReader br = null;
        FileReader fin = null;
        Scanner reader = null;
        try {
            fin = new FileReader("/proc/stat");
            br = new BufferedReader(fin);
            reader = new Scanner(br);
            // skip the "cpu" label of the aggregate line
            reader.next();
            // Only the first four counters (user, nice, system, idle) are summed, so iowait, irq
            // and later columns count toward neither total nor used.
            long user1 = reader.nextLong();
            long nice1 = reader.nextLong();
            long system1 = reader.nextLong();
            long idle1 = reader.nextLong();
            // Closing the Scanner also closes the readers it wraps, which frees the first file
            // handle before br and fin are reassigned below.
            reader.close();
            long total1 = user1 + nice1 + system1 + idle1;
            long used1 = total1 - idle1;
            CpuTime cpuTime1 = new CpuTime(total1, used1);

            // An interruption during this wait ends up in the catch block and yields null.
            TimeUnit.MILLISECONDS.sleep(200);
            fin = new FileReader("/proc/stat");
            br = new BufferedReader(fin);
            reader = new Scanner(br);
            reader.next();
            long user2 = reader.nextLong();
            long nice2 = reader.nextLong();
            long system2 = reader.nextLong();
            long idle2 = reader.nextLong();
            reader.close();
            long total2 = user2 + nice2 + system2 + idle2;
            long used2 = total2 - idle2;
            CpuTime cpuTime2 = new CpuTime(total2, used2);

            // Worked example: first sample total 1000 and used 300, second sample total 1020 and
            // used 310. The deltas are 20 and 10, which is 50% busy over the interval.
            long totalDelta = cpuTime2.getTotal() - cpuTime1.getTotal();
            long usedDelta = cpuTime2.getUsed() - cpuTime1.getUsed();
            // A zero total delta would make any ratio undefined, so null is returned and
            // getCpuSample tries top instead.
            if (totalDelta == 0) {
                return null;
            }
            return new CpuTime(totalDelta, usedDelta);
        } catch (Exception err) {
            return null;
        } finally {
            // After the reassignments these refer to the second set of readers; the first set was
            // closed by the first reader.close().
            IOUtil.close(reader);
            IOUtil.close(br, fin);
        }
    }

    /**
     * The units are those of the source: counter ticks over the interval for /proc/stat, and top's
     * printed numbers for the fallback.
     */
    public static class CpuTime {
        private long total;
        private long used;

        public CpuTime(long total, long used) {
            this.total = total;
            this.used = used;
        }

        public long getTotal() {
            return total;
        }

        public long getUsed() {
            return used;
        }
    }
}
