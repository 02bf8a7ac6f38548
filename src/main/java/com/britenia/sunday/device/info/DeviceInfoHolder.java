/*
 * Gathers hardware, memory, network, OS, build and login facts into one flat JSONObject and
 * reports it in two ways. getDeviceInfo fills the object from the optional SocInfo and from
 * platform and helper calls. reportDeviceLoginInfo reads fields back out of that object,
 * URL-encodes them into a query string and sends a GET request to the app host on the Worker
 * thread. reportAppConfigAndDeviceState copies the same fields, with lower-cased keys, into a
 * usage event that also carries feature switches, and hands it to LogReporter. Exceptions thrown
 * by put calls are swallowed, so keys can be missing from the result.
 */
package com.britenia.sunday.device.info;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.HarmonyHelper;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.LogReporter;
import com.britenia.sunday.plugin.base.NetTools;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 设备信息持有者
 */
public class DeviceInfoHolder {
    private static final String TAG = "DeviceInfoHolder";
    /**
     * May be null; the CPU and GPU keys are then absent, and the optString and optInt reads in the
     * report methods yield "" and 0 for them.
     */
    private final SocInfo socInfo;

    public DeviceInfoHolder(SocInfo socInfo) {
        this.socInfo = socInfo;
    }

    /**
     * 获取设备信息
     */
    public JSONObject getDeviceInfo() {
        JSONObject deviceInfoObj = new JSONObject();

        // All SoC values are read first and then put in one try, so a failing put skips the SoC
        // keys after it but none of the general keys below.
        if (socInfo != null) {
            String cpuName = socInfo.getCpuName();
            int cpuCores = socInfo.getCpuCores();
            String cpuFamily = socInfo.getCpuFamily();
            String cpuAbi = socInfo.getCpuAbi();
            boolean is64BitDevice = socInfo.is64BitDevice();
            String cpuMinFreq = socInfo.getCpuMinFreq();
            String cpuMaxFreq = socInfo.getCpuMaxFreq();
            String gpuRenderer = socInfo.getGpuRenderer();
            String gpuVendor = socInfo.getGpuVendor();
            String openGL = socInfo.getOpenGL();
            String openGLESVersion = socInfo.getOpenGlEsVersion();
            try {
                deviceInfoObj.put("cpu", cpuName);
                deviceInfoObj.put("cpuNum", cpuCores);
                deviceInfoObj.put("cpuFamily", cpuFamily);
                deviceInfoObj.put("cpuAbi", cpuAbi);
                deviceInfoObj.put("cpu64bit", is64BitDevice);
                deviceInfoObj.put("cpuMinFreq", cpuMinFreq);
                deviceInfoObj.put("cpuFreq", cpuMaxFreq);
                deviceInfoObj.put("gpu", gpuRenderer);
                deviceInfoObj.put("vendor", gpuVendor);
                deviceInfoObj.put("openGL", openGL);
                deviceInfoObj.put("openGLVer", openGLESVersion);
            } catch (Exception ignore) {
            }
        }

        // One try covers all general keys, so an exception from any call drops that key and every
        // key after it, while the keys already put stay in the result.
        try {
            deviceInfoObj.put("mac", Utils.getMacAddr());
            deviceInfoObj.put("netType", NetTools.getNetState(DevicePlugin.i().getContext()).getValue());
            deviceInfoObj.put("localIp", Utils.getLocalIp());
            // Byte counts go through Info.formatB2MB; the report methods later read these keys
            // back as strings with optString.
            deviceInfoObj.put("memory", Info.formatB2MB(Info.getDeviceMemory()));
            deviceInfoObj.put("appMaxMemory", Info.formatB2MB(Runtime.getRuntime().maxMemory()));
            deviceInfoObj.put("availMemory", Info.formatB2MB(Info.getDeviceAvailMemory()));
            deviceInfoObj.put("appTotalMemory", Info.formatB2MB(getAppTotalMem()));
            deviceInfoObj.put("flash", Info.formatB2MB(Info.getDeviceStorage()));
            deviceInfoObj.put("availStorage", Info.formatB2MB(Info.getDeviceAvailStorage()));
            deviceInfoObj.put("device", Build.DEVICE);
            deviceInfoObj.put("resolution", Info.getUISize());
            deviceInfoObj.put("densityDpi", DeviceInfo.getDeviceDensityDpi());
            deviceInfoObj.put("density", DeviceInfo.getDeviceDensity());
            deviceInfoObj.put("systemName", Build.VERSION.RELEASE);

            // Both branches write the same three keys, sdkInt, os and osVer, so consumers read one
            // layout whichever system is running.
            if (HarmonyHelper.isHarmonyOs()) {
                deviceInfoObj.put("sdkInt", HarmonyHelper.getApiVersion());
                deviceInfoObj.put("os", "HarmonyOS");
                deviceInfoObj.put("osVer", HarmonyHelper.getSystemName());
            } else {
                deviceInfoObj.put("sdkInt", Build.VERSION.SDK_INT);
                deviceInfoObj.put("os", "Android");
                deviceInfoObj.put("osVer", Build.VERSION.RELEASE);
            }

            // On SMDT devices a fixed tag is put in front of the manufacturer, e.g.
            // Build.MANUFACTURER "X" becomes "SMDTX".
            if (Utils.isSmdtDevice()) {
                deviceInfoObj.put("manufacturer", "SMDT" + Build.MANUFACTURER);
            } else {
                deviceInfoObj.put("manufacturer", Build.MANUFACTURER);
            }

            deviceInfoObj.put("fingerprint", Build.FINGERPRINT);
            deviceInfoObj.put("model", Build.MODEL);
            deviceInfoObj.put("brand", Build.BRAND);
            deviceInfoObj.put("hdrSupports", Info.getHdrSupports());
            deviceInfoObj.put("spCode", Info.getSpCode());
            deviceInfoObj.put("appVersion", Info.getAppVersion());
            deviceInfoObj.put("channel", Info.getFlavorChannel());
            deviceInfoObj.put("buildTime", Info.getBuildDateAsString());
            deviceInfoObj.put("userId", Infos.getUserId());
            deviceInfoObj.put("enterpriseId", Infos.getEnterpriseId());

            PackageInfo packageInfo = Info.getCurrentWebViewPackage();
            // Stays "unknown" when no WebView package is found; otherwise it becomes
            // "package[version]", e.g. "pkg[1.2]".
            String webviewReadableName = "unknown";
            if (packageInfo != null) {
                String packageName = packageInfo.packageName;
                String versionName = packageInfo.versionName;
                webviewReadableName = String.format("%s[%s]", packageName, versionName);
            }
            deviceInfoObj.put("webviewVersion", webviewReadableName);
        } catch (Exception ignore) {
        }
        return deviceInfoObj;
    }

    /**
     * 获取当前应用总内存
     */
    public static long getAppTotalMem() {
        long totalMemory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            totalMemory = Debug.getPss() * 1000;
        } else {
            totalMemory = Runtime.getRuntime().totalMemory();
        }

        return totalMemory;
    }

    /**
     * 上报设备信息
     */
    public void reportDeviceLoginInfo() {
        String hostPrefix = AppInfo.getHostPrefix();

        // Returns before any device data is gathered when no host is configured.
        if (TextUtils.isEmpty(hostPrefix)) {
            Log.w(TAG, "app host is empty.");
            return;
        }

        JSONObject deviceInfoObj = getDeviceInfo();
        // Read from the cache with an empty default, without the logged-in check that
        // Infos.getToken applies.
        String token = Utils.getCacheString("token", "");
        String userId = deviceInfoObj.optString("userId");
        String enterpriseId = deviceInfoObj.optString("enterpriseId");
        // Missing keys fall back to the opt defaults, so they are sent as "0" for ints, "" for
        // strings and "false" for booleans.
        int sdkInt = deviceInfoObj.optInt("sdkInt");
        String osName = deviceInfoObj.optString("os");
        String osVer = deviceInfoObj.optString("osVer");
        String model = deviceInfoObj.optString("model");
        String manufacturer = deviceInfoObj.optString("manufacturer");

        String deviceVendor = Infos.getDeviceVendorInfo(DevicePlugin.i().getContext());
        // A non-empty vendor string replaces model only in this request; deviceInfoObj keeps
        // Build.MODEL.
        if (!TextUtils.isEmpty(deviceVendor)) {
            model = deviceVendor;
        }

        String fingerprint = deviceInfoObj.optString("fingerprint");
        String cpuAbi = deviceInfoObj.optString("cpuAbi");
        int cpuNum = deviceInfoObj.optInt("cpuNum");
        String cpuFreq = deviceInfoObj.optString("cpuFreq");
        String mac = deviceInfoObj.optString("mac");
        String memory = deviceInfoObj.optString("memory");
        String flash = deviceInfoObj.optString("flash");
        String netType = deviceInfoObj.optString("netType");
        String resolution = deviceInfoObj.optString("resolution");
        String appVersion = deviceInfoObj.optString("appVersion");
        String localIp = deviceInfoObj.optString("localIp");

        String cpu = deviceInfoObj.optString("cpu");
        String cpuFamily = deviceInfoObj.optString("cpuFamily");
        boolean cpu64bit = deviceInfoObj.optBoolean("cpu64bit");
        String cpuMinFreq = deviceInfoObj.optString("cpuMinFreq");
        String gpu = deviceInfoObj.optString("gpu");
        String vendor = deviceInfoObj.optString("vendor");
        String openGL = deviceInfoObj.optString("openGL");
        String openGLVer = deviceInfoObj.optString("openGLVer");
        String appMaxMemory = deviceInfoObj.optString("appMaxMemory");
        String brand = deviceInfoObj.optString("brand");
        String buildTime = deviceInfoObj.optString("buildTime");
        String webviewVersion = deviceInfoObj.optString("webviewVersion");

        // Every value passes through encode, so spaces or '&' in a value such as the fingerprint
        // cannot split the query; "a b&c" is sent as "a+b%26c".
        String queryString = "token=" + encode(token) +
                "&userId=" + encode(userId) +
                "&enterpriseId=" + encode(enterpriseId) +
                "&sdkInt=" + encode(sdkInt) +
                "&osVer=" + encode(osVer) +
                "&os=" + encode(osName) +
                "&model=" + encode(model) +
                "&manufacturer=" + encode(manufacturer) +
                "&fingerprint=" + encode(fingerprint) +
                "&cpuAbi=" + encode(cpuAbi) +
                "&cpuNum=" + encode(cpuNum) +
                "&cpuFreq=" + encode(cpuFreq) +
                "&mac=" + encode(mac) +
                "&memory=" + encode(memory) +
                "&flash=" + encode(flash) +
                "&netType=" + encode(netType) +
                "&resolution=" + encode(resolution) +
                "&appVersion=" + encode(appVersion) +
                "&localIp=" + encode(localIp) +
                "&cpu=" + encode(cpu) +
                "&cpuFamily=" + encode(cpuFamily) +
                "&cpu64bit=" + encode(cpu64bit) +
                "&cpuMinFreq=" + encode(cpuMinFreq) +
                "&gpu=" + encode(gpu) +
                "&vendor=" + encode(vendor) +
                "&openGL=" + encode(openGL) +
                "&openGLVer=" + encode(openGLVer) +
                "&appMaxMemory=" + encode(appMaxMemory) +
                "&brand=" + encode(brand) +
                "&buildTime=" + encode(buildTime) +
                "&webviewVersion=" + encode(webviewVersion);

        // The path is joined directly after hostPrefix, so a prefix that ends in '/' produces a
        // double slash.
        String actualUrl = String.format("%s/statistics/logReport/app/login/deviceInfo?%s", hostPrefix, queryString);

        // The URL is built on the calling thread and the request runs on Worker.W; its result is
        // only logged and is null when the request failed.
        Worker.W.post(() -> {
            String result = doGet(actualUrl);
            Log.i(TAG, "doGet result: " + result);
        });
    }

    /**
     * 编码
     */
    private static String encode(Object obj) {
        try {
            Charset charset = Charset.defaultCharset();
            return URLEncoder.encode(String.valueOf(obj), charset.name());
        } catch (Throwable e) {
            return String.valueOf(obj);
        }
    }

    /**
     * 执行get请求
     */
    private static String doGet(String urlString) {
        // Reads the whole response body with the default charset; any exception makes it return
        // null, and the finally block closes the stream whether reading succeeded or not.
        HttpUrlSource source = new HttpUrlSource(urlString);
        InputStream stream = null;
        try {
            source.open();
            stream = source.getInputStream();
            return IOUtil.toString(stream, Charset.defaultCharset());
        } catch (Exception ignore) {
        } finally {
            IOUtil.close(stream);
        }
        return null;
    }

    /**
     * 上报状态 与 设备信息
     */
    public void reportAppConfigAndDeviceState() {
        // The device fields are gathered first and merged after the fixed event fields, so they
        // travel in the same "ueReport" event.
        JSONObject deviceInfo = getDeviceInfo();
        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("eventid", "ue");
            eventObj.put("evcode", "1002");

            // 开机时间：系统启动至今的毫秒数
            eventObj.put("deviceuptime", SystemClock.uptimeMillis());

            // swnativeplayer: 是否启用原生播放器
            eventObj.put("swnativeplayer", "" + Utils.getConfig("app.features.nativeplayer"));

            // swproxyserver: web代理服务
            eventObj.put("swproxyserver", "" + Utils.getConfig("app.features.transferserver"));

            // swdebugfloat: 是否开启调试悬浮窗
            eventObj.put("swdebugfloat", Utils.getConfig("app.debug.float"));

            // 桌面模式开关
            eventObj.put("swdesktopua", "true");

            // swbootstart: 是否开机自启动
            eventObj.put("swbootstart", Utils.getConfig("app.feature.bootstart"));

            // webview浏览器内核
            String engine = "webview";
            // X5 is checked before XWalk, so if both are enabled the event reports "x5"; with
            // neither it stays "webview".
            if (AppInfo.isX5Enabled()) {
                engine = "x5";
            } else if (AppInfo.isXWalkEnabled()) {
                engine = "xwalk";
            }
            eventObj.put("browserengine", engine);

            //  播放器内核
            eventObj.put("playercore", Utils.getConfig("app.feature.exoplayer") ? "exoplayer" : "mediaplayer");
            eventObj.put("pluginver", DevicePlugin.i().version());

            // Keys are lower-cased and values are turned into strings, so "cpuNum": 4 arrives as
            // "cpunum": "4".
            for (Iterator<String> iterator = deviceInfo.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                eventObj.put(key.toLowerCase(), deviceInfo.optString(key));
            }

            // An exception at any earlier step skips this send, so no partial event is reported.
            LogReporter.send("ueReport", eventObj);
        } catch (Exception ignore) {
        }
    }
}
