/*
 * Keeps the app pushed to the foreground during configured time windows. setForegroundConfig
 * parses a JSON config into rangeList and starts a main-thread task that runs once at once and
 * then every 30 seconds; on each run, if the current time falls in a range, it brings the app's
 * task forward and sends a broadcast to this app's own package. forceFront and stopLaunch read the
 * same rangeList, so both return false until a non-empty config is set.
 */
package com.britenia.sunday.device.foreground;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.britenia.sunday.device.AppTaskMgr;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.foreground.model.RangeList;
import com.britenia.sunday.plugin.base.Log;

import org.json.JSONObject;

/**
 * 强制顶至前台帮助类
 **/
public enum ForegroundHelper {
    I;

    private static final String TAG = "ForegroundHelper";
    private Runnable checkTimer;
    /**
     * Bound to the main looper, so every run of checkTimer happens on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private RangeList rangeList;

    ForegroundHelper() {
        checkTimer = new Runnable() {
            @Override
            public void run() {
                // With no ranges, the task clears the queue and does not post itself again, which
                // stops the loop.
                if (rangeList == null || rangeList.isEmpty()) {
                    mHandler.removeCallbacksAndMessages(null);
                    return;
                }

                if (rangeList.timeInRange()) {
                    Log.i(TAG, "try bring to foreground.");
                    AppTaskMgr.bringToForeground();
                    broadcastFront();
                }

                // Clearing the queue before reposting keeps at most one pending run, even if
                // setForegroundConfig posted another in between; the delay is 30 * 1000 = 30000
                // ms.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(this, 30 * 1000);
            }
        };
    }

    /**
     * 设置强制前台的配置
     */
    public void setForegroundConfig(JSONObject config) {
        Log.i(TAG, "setForegroundConfig " + config);
        // Stops the schedule of the old config before the new one is parsed.
        mHandler.removeCallbacksAndMessages(null);
        rangeList = RangeList.parse(config);
        // parse returns NONE or a new list, never null, so this check cannot throw; an empty
        // result leaves the timer stopped.
        if (rangeList.isEmpty()) {
            Log.i(TAG, "setForegroundConfig " + config);
            Log.i(TAG, "remove all callbacks");
            return;
        }
        mHandler.post(checkTimer);
    }

    /**
     * 是否强制至前台
     */
    public boolean forceFront() {
        if (rangeList == null || rangeList.isEmpty()) {
            return false;
        }
        return rangeList.timeInRange();
    }

    private void broadcastFront() {
        Context context = DevicePlugin.i().getContext();
        Intent intent = new Intent();
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.setAction("com.britenia.sunday.FORCE_FRONT");
        context.sendBroadcast(intent);
    }

    /**
     * 是否阻止应用拉起
     */
    public boolean stopLaunch() {
        if (rangeList == null || rangeList.isEmpty()) {
            return false;
        }
        return rangeList.timeInRange();
    }
}
