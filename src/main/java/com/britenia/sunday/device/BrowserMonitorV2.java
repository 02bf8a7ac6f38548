/*
 * A watchdog that restarts the host app when heartbeat() has not been called for more than five
 * minutes. startMonitor records a first heartbeat and posts checkHeartbeatTime on Worker.W. The
 * check reposts itself every 5 seconds while heartbeats stay fresh. All times come from
 * SystemClock.uptimeMillis, so changes to the wall clock do not affect the measured gap.
 */
package com.britenia.sunday.device;

import android.os.SystemClock;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public enum BrowserMonitorV2 {
    I;


    public static final String TAG = "BrowserMonitorV2";
    private AtomicLong heartbeatTime = new AtomicLong(0);
    private AtomicBoolean running = new AtomicBoolean(false);


    private Runnable checkHeartbeatTime = new Runnable() {

        @Override
        public void run() {
            // Drops any other queued copy of this check, so only one stays pending.
            Worker.W.removeCallbacks(this);
            long diffMillis = SystemClock.uptimeMillis() - heartbeatTime.get();
            if (diffMillis > TimeUnit.MINUTES.toMillis(5)) {
                // This branch does not repost, so checking ends after a restart request.
                restart();
            } else {
                Worker.W.postDelayed(this, 5 * 1000);
            }
        }

    };

    private void restart() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        pluginEnv.getPluginHostApp().invoke(null, null, "{\"func\": \"restartApp\"}");
    }

    public void heartbeat() {
        heartbeatTime.set(SystemClock.uptimeMillis());
    }

    public void startMonitor() {
        if (running.getAndSet(true)) {
            Log.w(TAG, "browser monitor is already running.");
            return;
        }
        Log.w(TAG, "browser monitor start.");
        long versionCode = Info.getAppVersionCode();
        // running stays true after this early return, so later startMonitor calls log "already
        // running" until stop() resets the flag.
        if (versionCode < 41229) {
            Log.w(TAG, String.format("versionCode: %s, don't check heartbeat", versionCode));
            return;
        }
        heartbeatTime.set(SystemClock.uptimeMillis());
        Worker.W.postDelayed(checkHeartbeatTime, 5 * 1000);
    }

    public void stop() {
        Log.w(TAG, "browser monitor stop.");
        running.set(false);
        Worker.W.removeCallbacks(checkHeartbeatTime);
    }

}
