package com.britenia.sunday.plugin.base;

import com.britenia.sunday.device.info.DeviceInfoHolder;

/**
 * Memory facts of this process.
 */
public class RuntimeInfo {

    public static long getAppTotalMem() {
        return DeviceInfoHolder.getAppTotalMem();
    }
}
