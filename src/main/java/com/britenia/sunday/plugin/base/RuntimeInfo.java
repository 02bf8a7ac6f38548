package com.britenia.sunday.plugin.base;

import android.os.Debug;

/**
 * Memory facts of this process.
 */
public class RuntimeInfo {

    /**
     * Debug.getPss() (kB) times 1000, as DeviceInfoHolder.getAppTotalMem.
     */
    public static long getAppTotalMem() {
        return Debug.getPss() * 1000;
    }
}
