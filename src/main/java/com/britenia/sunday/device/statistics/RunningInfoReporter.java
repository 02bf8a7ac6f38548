/*
 * Singleton that reports device running state to a statistics endpoint. init starts the checker
 * once: it registers the offline counter and schedules a task on Worker.W that first runs after
 * one minute and then posts itself again every two minutes. Each run calls trySubmitDeviceState,
 * which sends at most once per 60 minutes of uptime. submitDeviceState gets the ids and token from
 * the device-info plugin, builds a GET query with uptimes, free memory and storage, today's
 * offline count and the day key, and sends it through doRequest, ignoring the reply. beforeExit
 * sends one last report and unregisters the offline receiver.
 */
package com.britenia.sunday.device.statistics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.stats.StatsCollector;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public enum RunningInfoReporter {
    I;

    private final static String TAG = "AppRunningInfoReporter";
    /**
     * Measured in SystemClock.uptimeMillis; 0 means "never sent", but the 60-minute test still
     * applies against 0.
     */
    private long lastReportTimestamp = 0;
    private boolean inited = false;

    private void startChecker() {
        Log.i(TAG, "startChecker ");

        OfflineCounter.setNetworkChangeReceiver();

        Worker.W.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "restore app running info");
                trySubmitDeviceState();
                // The next run is posted only after this one finishes, so the period is two
                // minutes plus the time the check takes.
                Worker.W.postDelayed(this, TimeUnit.MINUTES.toMillis(2));
            }
        }, TimeUnit.MINUTES.toMillis(1));
    }

    public void beforeExit() {
        if (!inited) {
            return;
        }

        // Posts a report that skips the 60-minute throttle; shutdown runs right after posting,
        // which does not affect the report because getOfflineCount reads the cache, not the
        // receiver.
        Worker.W.post(() -> submitDeviceState());
        OfflineCounter.shutdown();
    }

    public void init() {
        if (inited) {
            return;
        }

        inited = true;

        startChecker();

        Log.i(TAG, "App running info reporter init finished.");
    }

    private void trySubmitDeviceState() {
        long current = SystemClock.uptimeMillis();

        long interval = current - this.lastReportTimestamp;

        // Example: at 30 minutes of uptime with lastReportTimestamp 0, interval is 30 minutes and
        // nothing is sent; the first report goes out at the first check after uptime reaches 60
        // minutes.
        if (interval >= TimeUnit.MINUTES.toMillis(60)) {
            this.lastReportTimestamp = current;
            submitDeviceState();
        }
    }

    public void submitDeviceState() {
        String deviceId = getInfo("userId");
        String entId = getInfo("enterpriseId");
        String token = getInfo("token");
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(entId) || TextUtils.isEmpty(token)) {
            // Undoes the timestamp set by trySubmitDeviceState, so the next two-minute check tries
            // again instead of waiting an hour for the ids or token to appear.
            this.lastReportTimestamp = 0;
            return;
        }

        Log.i(TAG, "submitDeviceState");

        // deviceUpTime is elapsedRealtime in ms, including deep sleep; appUpTime is ms since
        // StatsCollector's class was loaded; day is the same midnight key used by OfflineCounter.
        String url = getRunningInfoUrl()
                + "?deviceId=" + deviceId
                + "&enterpriseId=" + entId
                + "&deviceUpTime=" + SystemClock.elapsedRealtime()
                + "&appUpTime=" + StatsCollector.appUptime()
                + "&freeMemory=" + Info.getDeviceAvailMemory()
                + "&freeStorage=" + Info.getDeviceAvailStorage()
                + "&netOffCount=" + OfflineCounter.getOfflineCount()
                + "&day=" + getTodayTimestamp()
                + "&token=" + token;

        doRequest(url);
    }

    /**
     * Returns the body decoded with the platform default charset, or null on IOException; the
     * stream is closed in finally on both paths.
     */
    private static String doRequest(String url) {
        HttpUrlSource urlSource = new HttpUrlSource(url);
        InputStream is = null;
        try {
            urlSource.open();
            is = urlSource.getInputStream();
            return IOUtil.toString(is, Charset.defaultCharset());
        } catch (IOException ignored) {

        } finally {
            IOUtil.close(is);
        }

        return null;
    }

    /**
     * Asks the plugin manager with {"func":"indexUrl"} and appends the running-info path only when
     * the answer starts with "http"; a null, empty or other answer is returned as it is.
     */
    public static String getRunningInfoUrl() {
        IManager manager = DevicePlugin.i().getPluginEnv().getPluginManager();
        if (manager == null) {
            return null;
        }

        JSONObject args = new JSONObject();
        try {
            args.put("func", "indexUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String indexUrl = manager.invoke(null, null, args.toString());
        if (TextUtils.isEmpty(indexUrl) || !indexUrl.startsWith("http")) {
            return indexUrl;
        }

        return indexUrl + "/statistics/logReport/app/state/runningInfo";
    }

    public static String getInfo(String key) {
        // Asks the plugin with id "zlzp-DeviceInfo" using {"func":"getInfo","args":{"key":key}};
        // null when there is no plugin manager or that plugin is not loaded.
        IManager manager = DevicePlugin.i().getPluginEnv().getPluginManager();
        IPlugin plugin = manager == null ? null : manager.findPluginById("zlzp-DeviceInfo");
        if (plugin == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getInfo");

            JSONObject argsObject = new JSONObject();
            argsObject.put("key", key);
            jsonObject.put("args", argsObject);
        } catch (JSONException ignored) {

        }
        return plugin.invoke(null, null, jsonObject.toString());
    }

    /**
     * Local midnight of today in epoch ms, e.g. a call at 15:42 gives today's date at 00:00:00.000
     * in the default time zone.
     */
    static long getTodayTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
