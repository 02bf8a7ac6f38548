/*
 * Reports device storage problems once, sixty seconds after the first startCheck call; getAndSet
 * on the started flag makes every later call return without scheduling again. The delayed check
 * reads total and available bytes and reports error 2008 when the available value is negative, or
 * 2007 when it is below 100 MB, for example 50 MB. Enough space reports nothing.
 */
package com.britenia.sunday.device;

import com.britenia.sunday.plugin.base.LogReporter;
import com.britenia.sunday.plugin.base.Worker;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class DeviceStorageChecker {
    private static AtomicBoolean started = new AtomicBoolean(false);

    public static void startCheck() {
        if (started.getAndSet(true)){
            return;
        }
        Worker.W.postDelayed(() -> checkDeviceStorageInfo(), TimeUnit.SECONDS.toMillis(60));
    }

    private static void checkDeviceStorageInfo() {
        // 本地剩余的最小空间
        final long LOCAL_AVAIL_STORAGE_MIN = 100 * 1024 * 1024;

        long storage = Info.getDeviceStorage();
        long avail = Info.getDeviceAvailStorage();
        // A negative value means the size could not be read; it is tested first because it would
        // also match the low-space branch.
        if (avail < 0) {
            // 无法获取本地存储空间
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("crashtype", "unknownstorage");
            hashMap.put("devicestorage", Info.formatB2MB(storage) + "MB");
            hashMap.put("availstorage", Info.formatB2MB(avail) + "MB");
            LogReporter.reportErrorLogic("2008", "当前设备不支持读取存储空间大小", hashMap);
        } else if (avail < LOCAL_AVAIL_STORAGE_MIN) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("crashtype", "lowstorage");
            hashMap.put("devicestorage", Info.formatB2MB(storage) + "MB");
            hashMap.put("availstorage", Info.formatB2MB(avail) + "MB");
            LogReporter.reportErrorLogic("2007", "可用存储空间不足100MB", hashMap);
        }
    }
}
