/*
 * Collects today's app uptime, device uptime and this app's network traffic, and sends them as
 * query parameters of a GET request to a URL obtained from the plugin manager. init must run
 * first: it records the app start time, starts offline counting, takes the traffic baseline, then
 * schedules a task on DevicePlugin that runs after one minute and then every two minutes. Each run
 * refreshes the uptime and traffic stores and submits at most once per 60 minutes of uptime.
 * submitDeviceState reads user id, enterprise id and token through getInfo, reads totals from
 * UptimeHelper and TrafficStatisticHelper, and hands the request to one background thread.
 * beforeExit submits and flushes the stores, but only if init ran.
 */
package com.britenia.sunday.device.statistics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class AppRunningInfoReporter {
    private static final String TAG = "AppRunningInfoReporter";

    /**
     * Uptime millis of the last scheduled submission. Starting at 0 means the first check submits
     * only once device uptime itself reaches 60 minutes.
     */
    private long lastReportTimestamp = 0L;

    private ExecutorService executorService;

    private boolean inited = false;

    private AppRunningInfoReporter() {
        // A single thread runs the requests one at a time, in submission order, off the caller's
        // thread.
        executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "D.S.Reporter");
            }
        });
    }

    private void startChecker() {
        Log.i(TAG, "startChecker ");
        // TimeUtil.appStart must run before any app uptime or app start time is read.
        // TrafficStatisticHelper.init takes the byte baseline that later readings subtract.
        TimeUtil.appStart();
        OfflineCounter.setNetworkChangeReceiver();
        TrafficStatisticHelper.i().init();
        // The task re-posts itself through `this`, so after the first run at one minute it repeats
        // every two minutes until the process ends.
        DevicePlugin.i().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "restore app running info");
                UptimeHelper.i().doCalc();
                TrafficStatisticHelper.i().doCalc();
                trySubmitDeviceState();
                DevicePlugin.i().postDelayed(this,
                        TimeUnit.MINUTES.toMillis(2));
            }
        }, TimeUnit.MINUTES.toMillis(1));
    }

    public void beforeExit() {
        // Without init, the app start time and the traffic baseline were never set, so nothing is
        // computed or stored.
        if (!inited) return;
        submitDeviceState();
        UptimeHelper.i().doCalc();
        TrafficStatisticHelper.i().storeNetworkTrafficBytes();
        OfflineCounter.shutdown();
    }

    public static AppRunningInfoReporter i() {
        return Holder.INSTANCE;
    }

    public void init() {
        if (inited) return;
        inited = true;
        startChecker();
        Log.i(TAG, "App running info reporter init finished.");
    }

    private void trySubmitDeviceState() {
        long now = SystemClock.uptimeMillis();
        long diff = now - lastReportTimestamp;
        // For example, last report at 1,000,000 ms and now 4,600,000 ms gives a diff of 3,600,000,
        // which is exactly 60 minutes, so it submits.
        if (diff >= TimeUnit.MINUTES.toMillis(60)) {
            lastReportTimestamp = now;
            submitDeviceState();
        }
    }

    public void submitDeviceState() {
        String userId = getInfo("userId");
        String enterpriseId = getInfo("enterpriseId");
        String token = getInfo("token");

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(enterpriseId) || TextUtils.isEmpty(token)) {
            // Clearing the timestamp means the next two-minute check retries at once instead of
            // waiting another hour.
            lastReportTimestamp = 0;
            return;
        }

        Log.i(TAG, "submitDeviceState");

        long appTodayTotalUptime = UptimeHelper.i().getAppTodayTotalUptime();
        long deviceTodayTotalUptime = UptimeHelper.i().getDeviceTodayTotalUptime();
        Bucket trafficData = TrafficStatisticHelper.i().getTodayTotalTrafficData();

        // Any negative total skips this report without touching lastReportTimestamp.
        if (appTodayTotalUptime < 0 || deviceTodayTotalUptime < 0 ||
                trafficData.getTxBytes() < 0 || trafficData.getRxBytes() < 0
        ) {
            return;
        }

        String runningInfoUrl = getRunningInfoUrl();
        // Without an index URL there is nowhere to send the report.
        if (runningInfoUrl == null) {
            return;
        }
        StringBuilder url = new StringBuilder(runningInfoUrl);

        url.append("?");

        // userId is sent as the deviceId parameter. Only the text values are URL-encoded, because
        // the numeric ones need no escaping.
        url.append("deviceId").append("=").append(URLEncoder.encode(userId));
        url.append("&").append("enterpriseId").append("=").append(URLEncoder.encode(enterpriseId));

        url.append("&").append("txTrafficData").append("=").append(trafficData.getTxBytes());
        url.append("&").append("rxTrafficData").append("=").append(trafficData.getRxBytes());
        url.append("&").append("deviceUpTime").append("=").append(deviceTodayTotalUptime);
        url.append("&").append("appUpTime").append("=").append(appTodayTotalUptime);
        url.append("&").append("freeMemory").append("=").append(Info.getDeviceAvailMemory());
        url.append("&").append("freeStorage").append("=").append(Info.getDeviceAvailStorage());
        url.append("&").append("netOffCount").append("=").append(OfflineCounter.getOfflineCount());
        url.append("&").append("day").append("=").append(TimeUtil.getTodayTimestamp());
        url.append("&").append("token").append("=").append(URLEncoder.encode(token));

        // The network call runs on the reporter thread, and the response body from doGet is
        // discarded.
        executorService.submit(() -> {
            doGet(url.toString());
        });
    }

    /**
     * Returns the response body decoded with the platform default charset, or null after an
     * IOException, always closing the stream.
     */
    private static String doGet(String urlString) {
        HttpUrlSource source = new HttpUrlSource(urlString);
        InputStream stream = null;
        try {
            source.open();
            stream = source.getInputStream();
            return IOUtil.toString(stream, Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(stream);
        }
        return null;
    }

    public static String getRunningInfoUrl() {
        // Builds the {"func":"indexUrl"} command, sends it through the manager, and appends the
        // report path only when the answer starts with "http". Any other answer is returned
        // unchanged, and that includes null and empty.
        IManager manager = DevicePlugin.i().getPluginEnv().getPluginManager();
        if (manager == null) return null;

        JSONObject object = new JSONObject();
        try {
            object.put("func", "indexUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String indexUrl = manager.invoke(null,
                null, object.toString());
        if (!TextUtils.isEmpty(indexUrl) && indexUrl.startsWith("http")) {
            return indexUrl + "/statistics/logReport/app/state/runningInfo";
        }
        return indexUrl;
    }

    /**
     * Asks the "zlzp-DeviceInfo" plugin for the value of key through a JSON command. Returns null
     * when there is no plugin manager or that plugin is not loaded.
     */
    public static String getInfo(String key) {
        IManager manager = DevicePlugin.i().getPluginEnv().getPluginManager();
        IPlugin plugin = manager == null ? null : manager.findPluginById("zlzp-DeviceInfo");
        if (plugin == null) return null;
        JSONObject object = new JSONObject();
        try {
            object.put("func", "getInfo");
            JSONObject args = new JSONObject();
            args.put("key", key);
            object.put("args", args);
        } catch (JSONException ignore) {
        }
        return plugin.invoke(null, null, object.toString());
    }

    /**
     * The instance, and with it the executor thread, is created on the first call to i().
     */
    private static class Holder {
        private static final AppRunningInfoReporter INSTANCE = new AppRunningInfoReporter();
    }
}
