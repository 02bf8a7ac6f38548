/*
 * Watches the wall clock for jumps and asks the host app to restart when it finds one.
 * startChecker posts a self-reposting task on Worker.W. Every 30 seconds the task compares
 * System.currentTimeMillis with the previous sample held in lastTimestamp.
 */
package com.britenia.sunday.device;

import android.text.TextUtils;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class AppTimeChecker {

    private static final String TAG = "AppTimeChecker";

    private static long lastTimestamp = System.currentTimeMillis();
    private static AtomicBoolean started = new AtomicBoolean(false);
    private static boolean exitFlag = false;

    public static void startChecker() {
        // The started flag is set before the sp-code test, so for the excluded code the checker
        // never runs and every later call also returns here.
        if (started.getAndSet(true)) return;
        if (TextUtils.equals(Info.getSpCode(), "1218")) {
            return;
        }
        lastTimestamp = System.currentTimeMillis();
        Worker.W.post(new Runnable() {
            @Override
            public void run() {
                checkTimeDiffChanged();
                if (exitFlag) return;
                // Once a jump has triggered a restart, exitFlag stops the task from reposting
                // itself.
                Worker.W.postDelayed(this, TimeUnit.SECONDS.toMillis(30));
            }
        });
    }

    private static void checkTimeDiffChanged() {
        long now = System.currentTimeMillis();
        long diff = now - lastTimestamp;
        // A jump in either direction counts. With a last sample of 12:00:00 and now 12:06:30, the
        // gap is 390000 ms, over the 300000 ms limit. A normal tick gives about 30000.
        if (Math.abs(diff) > TimeUnit.MINUTES.toMillis(5)) {
            Log.i(TAG, "NOW: " + new Date(now));
            Log.i(TAG, "LAST: " + new Date(lastTimestamp));
            exitFlag = true;
            // wall clock jumped by more than five minutes, ask the host app to restart
            IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
            pluginEnv.getPluginHostApp().invoke(null, null, "{\"func\": \"restartApp\"}");
        }
        lastTimestamp = now;
    }

}
