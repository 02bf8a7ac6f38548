package com.britenia.sunday.plugin.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * M runs on the main looper, W on one background thread started with this class.
 */
public class Worker {
    public static final Handler M = new Handler(Looper.getMainLooper());
    public static final Handler W;

    static {
        HandlerThread thread = new HandlerThread("plugin-worker");
        thread.start();
        W = new Handler(thread.getLooper());
    }
}
