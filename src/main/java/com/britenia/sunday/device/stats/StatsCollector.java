/*
 * Samples device and app metrics and sends them to the player stats endpoint. The constructor
 * resolves the endpoint once into the static playStatsUrl and initializes NetStatsHelper.
 * collectAtFixedRate starts one self-reposting task on Worker.W that builds a PlayerStats through
 * collect and sends it through commit as a GET query, adding ids from Infos. appStartTime is set
 * when the class loads and serves as the app's start for the uptime sample and for
 * RunningInfoReporter's appUpTime. Sizes are reported in whole MB and uptimes in whole minutes.
 */
package com.britenia.sunday.device.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.plugin.core.IManager;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.info.Infos;
import com.britenia.sunday.device.stats.helper.CpuStatsHelper;
import com.britenia.sunday.device.stats.helper.NetStatsHelper;
import com.britenia.sunday.device.stats.helper.NetworkHelper;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.StorageUtils;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsCollector {

    private static final String TAG = "StatsCollector";
    private static final long MB = 1024 * 1024;
    private static final long MINUTE = 60 * 1000;
    /**
     * Set during class initialization, so "app uptime" counts from the first use of this class,
     * not from process start.
     */
    private static AtomicLong appStartTime = new AtomicLong(SystemClock.elapsedRealtime());
    /**
     * Static and overwritten by each new instance; it is not resolved again later, so a null
     * result makes every commit log and return null.
     */
    private static String playStatsUrl = null;
    private final Context context;
    private AtomicBoolean running = new AtomicBoolean(false);

    public StatsCollector(Context context) {
        this.context = context;
        playStatsUrl = getPlayStatsUrl();
        NetStatsHelper.init(context);
    }

    public void collectAtFixedRate(final long init, final long interval, final TimeUnit unit) {
        // getAndSet makes only the first call per instance start a loop; the flag is never
        // cleared.
        if (running.getAndSet(true)) {
            return;
        }
        Worker.W.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayerStats playerStats = collect();
                commit(playerStats);
                // Reposted after collect and commit finish, so with init 1 and interval 5 minutes
                // the first run is at 1 minute and later runs come 5 minutes after each one ends.
                Worker.W.postDelayed(this, unit.toMillis(interval));
            }
        }, unit.toMillis(init));
    }

    static String getPlayStatsUrl() {
        IManager manager = DevicePlugin.i().getPluginEnv().getPluginManager();
        if (manager == null) {
            return null;
        }

        JSONObject object = new JSONObject();

        try {
            object.put("func", "indexUrl");
        } catch (JSONException e) {
        }

        String indexUrl = manager.invoke(null, null, object.toString());
        // Unlike RunningInfoReporter.getRunningInfoUrl, any answer not starting with "http" gives
        // null.
        if (TextUtils.isEmpty(indexUrl) || !indexUrl.startsWith("http")) {
            return null;
        }

        return indexUrl + "/statistics/logReport/player/stats";

    }

    private String commit(PlayerStats pstats) {
        if (TextUtils.isEmpty(playStatsUrl)) {
            Log.e(TAG, "playStatsUrl is empty");
            return null;
        }

        String ctime = pstats.getCtime();
        String timezone = pstats.getTimezone();

        CpuStats cpust = pstats.getCpu();
        MemStats memst = pstats.getMem();
        StorageStats storst = pstats.getStorage();
        FluxStats fluxst = pstats.getFlux();
        ConnStats connst = pstats.getConn();
        UptimeStats uptimest = pstats.getUptime();

        String userId = Infos.getUserId();
        String entId = Infos.getEnterpriseId();
        String token = Infos.getToken();

        // ctime and timezone are already URL-encoded.
        String query = "?enterpriseId=" + entId
                + "&userId=" + userId
                + "&ctime=" + ctime
                + "&timezone=" + timezone
                + "&cpuUsed=" + cpust.getUsed()
                + "&cpuIdle=" + cpust.getIdle()
                + "&memTotal=" + memst.getTotal()
                + "&memFree=" + memst.getFree()
                + "&memApp=" + memst.getApp()
                + "&memMax=" + memst.getMax()
                + "&storageFree=" + storst.getFree()
                + "&storageUsed=" + storst.getUsed()
                + "&appUsed=" + storst.getAppUsed()
                + "&fluxIn=" + fluxst.getIn()
                + "&fluxOut=" + fluxst.getOut()
                + "&connType=" + connst.getType()
                + "&connDiscTimes=" + connst.getDisctimes()
                + "&connQuality=" + connst.getQuality()
                + "&uptimeApp=" + uptimest.getApp()
                + "&uptimeSys=" + uptimest.getSystem()
                + "&token=" + token;

        // Returns the response body, or null on IOException; collectAtFixedRate ignores it, and
        // the finally block logs the snapshot's JSON whether or not the request succeeded.
        HttpUrlSource urlSource = new HttpUrlSource(playStatsUrl + query);
        InputStream is = null;
        try {
            urlSource.open();
            is = urlSource.getInputStream();
            return IOUtil.toString(is, Charset.defaultCharset());
        } catch (IOException ignored) {

        } finally {
            IOUtil.close(is);
            Log.i(TAG, "submit " + pstats);
        }

        return null;
    }

    private PlayerStats collect() {
        PlayerStats playerStats = new PlayerStats();

        playerStats.setMem(getMemorySample());
        playerStats.setStorage(getStorageSample());
        playerStats.setFlux(getNetUsageSample());
        playerStats.setUptime(getUptimeSample());
        playerStats.setCpu(getCpuSample());
        playerStats.setConn(getConnSample());

        return playerStats;
    }

    private CpuStats getCpuSample() {
        CpuStatsHelper.CpuTime sample = CpuStatsHelper.getCpuSample();
        if (sample == null) {
            return new CpuStats(0, 0);
        }

        long total = sample.getTotal();
        long used = sample.getUsed();

        // Truncating percentage: used 333 of total 1000 gives 33.3, cast to 33, so idle is 67; a
        // null sample earlier gives 0 and 0.
        int usedPercent = (int) (used * 100.0f / total);
        int idlePercent = 100 - usedPercent;

        return new CpuStats(usedPercent, idlePercent);
    }

    private MemStats getMemorySample() {
        long maxMem = Runtime.getRuntime().maxMemory();
        ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);

        // Debug.getPss returns kilobytes, so it is scaled to bytes first: 51200 kB becomes
        // 52428800 bytes, which is 50 MB below.
        long appPssBytes = Debug.getPss() * 1024L;

        // Integer division truncates each value, so 1.9 MB reports as 1.
        return new MemStats(info.totalMem / MB, info.availMem / MB,
                appPssBytes / MB, maxMem / MB);
    }

    private StorageStats getStorageSample() {
        String dir = StorageUtils.getStorageDir(this.context);

        // Both the used and free figures and the app's directory size come from the directory
        // returned by getStorageDir.
        long usage = StorageUtils.getUsage(dir);
        long free = StorageUtils.getFree(dir);

        String storageDir = StorageUtils.getStorageDir(this.context);
        long appUsed = FileUtil.getFileOrDirSize(storageDir);

        // Arguments follow the StorageStats constructor order: used, free, then app size.
        return new StorageStats(usage / MB, free / MB, appUsed / MB);
    }

    public ConnStats getConnSample() {
        NetworkHelper.NetworkConn networkConn = NetworkHelper.getNetworkConn(context);
        int disconnectionTimes = NetworkHelper.getDisconnectionTimes();
        // The connection type goes out as the string from getValue, so StorageStats and the query
        // carry text rather than an enum.
        return new ConnStats(networkConn.getType().getValue(), networkConn.getQuality(), disconnectionTimes);
    }

    private FluxStats getNetUsageSample() {
        NetStatsHelper.Usage usage = NetStatsHelper.getNetSample(this.context);
        if (usage != null) {
            // Received bytes map to in and transmitted bytes to out, truncated to whole MB.
            return new FluxStats(usage.getRxBytes() / MB, usage.getTxBytes() / MB);
        } else {
            return new FluxStats(0L, 0L);
        }
    }


    private UptimeStats getUptimeSample() {
        long now = SystemClock.elapsedRealtime();
        long appUptime = now - appStartTime.get();
        // Whole minutes: 125000 ms of elapsed time reports as 2.
        return new UptimeStats(now / MINUTE, appUptime / MINUTE);
    }

    /**
     * Raw milliseconds, unlike the minute values in getUptimeSample; RunningInfoReporter sends
     * this as appUpTime.
     */
    public static long appUptime() {
        return SystemClock.elapsedRealtime() - appStartTime.get();
    }
}
