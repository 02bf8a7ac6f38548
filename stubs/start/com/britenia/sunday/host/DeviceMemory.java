// Stand-in for the device's memory facts (Robolectric reports 0): this machine's memory and this process's PSS.
package com.britenia.sunday.host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDebug;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Reads /proc: total and available memory from meminfo, the PSS of this process (the app's) from self/smaps_rollup. */
public class DeviceMemory {
    /** The value in kB of a "Name:   123 kB" line of a /proc file. */
    static long kiloBytes(String file, String name) {
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (line.startsWith(name + ":")) {
                    return Long.parseLong(line.substring(name.length() + 1).replace("kB", "").trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException(file + " has no " + name);
    }

    @Implements(ActivityManager.class)
    public static class Manager extends ShadowActivityManager {
        @Override
        @Implementation(minSdk = 34, methodName = "getMemoryInfo")
        protected void getMemoryInfoU(ActivityManager.MemoryInfo info) {
            info.totalMem = kiloBytes("/proc/meminfo", "MemTotal") * 1024;
            info.availMem = kiloBytes("/proc/meminfo", "MemAvailable") * 1024;
        }
    }

    @Implements(Debug.class)
    public static class Pss extends ShadowDebug {
        @Implementation
        protected static long getPss() {
            return kiloBytes("/proc/self/smaps_rollup", "Pss");
        }
    }
}
