/*
 * Polls the app's memory every ten minutes on Worker.W and reports a memory overflow error when
 * usage runs well past the VM heap limit. startCheck schedules a task that reposts itself, once
 * per process. checkMemoryInfo compares the figures and, on a breach, sends a report whose body is
 * the buildMemoryStats dump.
 */
package com.britenia.sunday.device;

import android.os.Build;
import android.os.Debug;

import com.britenia.sunday.plugin.base.LogReporter;
import com.britenia.sunday.plugin.base.RuntimeInfo;
import com.britenia.sunday.plugin.base.Worker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class AppMemoryChecker {

    private static AtomicBoolean started = new AtomicBoolean(false);

    public static void startCheck() {
        // getAndSet lets only the first caller schedule, so repeat or concurrent calls never start
        // a second loop.
        if (started.getAndSet(true)) {
            return;
        }
        Worker.W.post(new Runnable() {
            @Override
            public void run() {
                checkMemoryInfo();
                Worker.W.postDelayed(this, TimeUnit.MINUTES.toMillis(10));
            }
        });
    }

    private static void checkMemoryInfo() {

        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = RuntimeInfo.getAppTotalMem();

        // Reports only above 120% of maxMemory; with a 256 MB limit, for example, the total must
        // exceed 307.2 MB.
        if (totalMemory > maxMemory * 1.2d) {
            HashMap<String, Object> flowPoints = new HashMap<String, Object>();
            flowPoints.put("crashtype", "memoryoverflow");
            flowPoints.put("memtotal", Info.formatB2MB(totalMemory) + "MB");
            flowPoints.put("memmax", Info.formatB2MB(maxMemory) + "MB");
            LogReporter.reportErrorLogic("2006", buildMemoryStats(), flowPoints);
        }
    }

    private static String buildMemoryStats() {

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        StringBuilder memoryInfoString = new StringBuilder();
        // getMemoryStats exists only from API 23, so older devices send a fixed placeholder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Map<String, String> memoryStats = memoryInfo.getMemoryStats();
            Set<Map.Entry<String, String>> entries = memoryStats.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                memoryInfoString.append(entry.getKey());
                memoryInfoString.append(entry.getValue());
                memoryInfoString.append("\n");
            }
        } else {
            memoryInfoString.append("not support");
        }
        return memoryInfoString.toString();
    }
}
