/*
 * Acts as the device-side plugin the host loads: on class load it stores a static instance, starts
 * the storage, memory and time checkers, and queues main-worker setup for volume control, the
 * user-protocol dialog and the monitors. Pages reach it through invoke, which parses a JSON
 * command holding a func name and args and sends it to the info, volume, cache, log, launch or
 * login handlers, which answer with plain strings such as SUCCESS or ERROR. Each instance created
 * by runInstance keeps its callback in a synchronized map, so onPluginDestroy can send every one
 * of them an exit event. A login accepted by notifyUserLogin caches its fields and starts the
 * reporting, stats, broadcast and time-sync work that needs them.
 */
package com.britenia.sunday.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.device.cache.FileCacheUtil;
import com.britenia.sunday.device.entry.PlatformTipHandler;
import com.britenia.sunday.device.exit.FullScreenExitDialog;
import com.britenia.sunday.device.foreground.ForegroundHelper;
import com.britenia.sunday.device.info.DeviceInfoHolder;
import com.britenia.sunday.device.info.Infos;
import com.britenia.sunday.device.info.SocInfo;
import com.britenia.sunday.device.logcat.FileLogcat;
import com.britenia.sunday.device.logcat.MyLogcat;
import com.britenia.sunday.device.protocal.UserProtocolDialog;
import com.britenia.sunday.device.rotate.PlayerRotateUtil;
import com.britenia.sunday.device.splash.SplashCfgLoader;
import com.britenia.sunday.device.statistics.RunningInfoReporter;
import com.britenia.sunday.device.stats.StatsCollector;
import com.britenia.sunday.device.utilities.HuiduViewPortObserver;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.LogReporter;
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.Worker;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePlugin implements IPlugin {
    private static final String TAG = "DevicePlugin";
    public static final String PLUGIN_ID = "zlzp-DeviceInfo";
    public static final String DEVICE_APP_FIRST_START = "device_appFirstStart";
    public static final String USER_AGREE_PROTOCOL = "agreeProtocol";
    public static final String URI = "content://com.mitv.security.permission";
    /**
     * Static instance set at the start of onPluginClassLoad; before that, i() returns null and
     * every static helper that calls i().getContext() fails.
     */
    private static DevicePlugin I = null;
    public static String filterPackage = "";
    private IPluginEnv pluginEnv;
    private VolumeHelper volumeHelper;
    private static final long MB = 1024 * 1024;
    /**
     * 100 * 1024 * 1024 = 104857600 bytes; if less than this is available at load, a low-storage
     * toast is shown.
     */
    private static final long CLEAN_STORAGE_THRESHOLD = 100 * MB;
    /**
     * Replaced when SocInfo reports its info; if a deviceInfo request arrives first, invoke
     * creates one with null info.
     */
    private DeviceInfoHolder deviceInfoHolder;
    public static DevicePlugin i() {
        return I;
    }

    public IPlugin getHostPlugin() {
        return pluginEnv.getPluginHostApp();
    }

    @Override
    public String id() {
        return PLUGIN_ID;
    }

    @Override
    public String name() {
        return "Device Info";
    }

    @Override
    public String version() {
        return "8.5.5";
    }

    @Override
    public int type() {
        return 0;
    }

    /**
     * Becomes true only when notifyOnLogin accepts a login; until then getLoginInfoByKey returns
     * empty strings.
     */
    public AtomicBoolean userLogined = new AtomicBoolean(false);
    private StatsCollector statsCollector;
    public static boolean isDebugModeEnabled() {
        return Utils.getConfig("app.debug.mode");
    }
    @Override
    public void onPluginClassLoad(String pluginId, IPluginEnv pluginEnv) {
        // The instance and environment are stored first because cleanDeviceStorage posts a toast
        // that reads i().getContext().
        I = this;
        this.pluginEnv = pluginEnv;
        cleanDeviceStorage();
        statsCollector = new StatsCollector(pluginEnv.getHostContext());
        AppTimeChecker.startChecker();
        AppMemoryChecker.startCheck();

        DeviceStorageChecker.startCheck();

        // Device info arrives asynchronously; until this callback runs, deviceInfoHolder stays
        // null unless invoke has created one.
        SocInfo.ready(info -> {
            deviceInfoHolder = new DeviceInfoHolder(info);
        });
        tryXWalkCommandLine();
        // Helper creation and the dialogs run on the main worker, so volumeHelper is null for a
        // while after load, which is why the volume commands in invoke check it.
        Worker.M.post(() -> {
            volumeHelper = new VolumeHelper(pluginEnv.getHostContext());
            PrefrencesConfigHelper.init();
            checkAndShowUserProtocol();
            BrowserMonitorV2.I.startMonitor();
            AppTaskMgr.registerOnLoginReceiver();
            FileLogcat.closeFileWriter();
            HuiduViewPortObserver.I.start();

            String index = AppInfo.getAppIndexUrl();
            // The platform tip view is hidden only when an index URL exists and does not contain
            // the host named in the check; a null URL leaves the view as it is.
            if (index != null && !index.contains("qsyservice.cn")){
                ViewGroup platformView = PlatformTipHandler.getPlatformView(pluginEnv.getHostContext());
                if (platformView != null) {
                    platformView.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Uses reflection to initialize the Chromium command line with a switch that turns off two
     * SameSite cookie features; if the class or method is missing, the exception is caught and
     * nothing changes.
     */
    private static void tryXWalkCommandLine() {
        try {
            Class<?> cls = Class.forName("org.chromium.base.CommandLine");
            Method method = cls.getMethod("init", String[].class);
            method.setAccessible(true);
            method.invoke(null,
                    new Object[]{new String[]{"xwalk",
                        "--disable-features=CookiesWithoutSameSiteMustBeSecure,SameSiteByDefaultCookies"

                    }});
        } catch (Exception e) {
        }

    }

    @Override
    public void onPluginDestroy() {
        Set<Map.Entry<String, IPluginCallback>> entrys = null;
        // The entries are copied and the map cleared while the lock is held, and the exit
        // callbacks then run after the lock is released.
        synchronized (callbackMap) {
            entrys = new HashSet<>(callbackMap.entrySet());
            callbackMap.clear();
        }
        if (!entrys.isEmpty()) {
            for (Map.Entry<String, IPluginCallback> entry : entrys) {
                final String id = entry.getKey();
                final IPluginCallback callback = entry.getValue();
                notifyExit(id, callback);

            }

        }
        RunningInfoReporter.I.beforeExit();
        BrowserMonitorV2.I.stop();
    }

    /**
     * Sends the JSON string {"event":"exit"} to one callback; an entry with an empty id or a null
     * callback is skipped.
     */
    private void notifyExit(String id, IPluginCallback callback) {
        if (TextUtils.isEmpty(id) || callback == null) {
            return;
        }
        Log.i(TAG, "notify browser APP_EXIT");
        JSONObject json = new JSONObject();
        try {
            json.put("event", "exit");
        } catch (JSONException e) {
        }
        callback.call(id, json.toString());
    }

    private Map<String, IPluginCallback> callbackMap = new HashMap<>();

    /**
     * One id is generated for each plugin object; addRef returns it to every caller and ignores
     * the callback, and releaseRef does nothing.
     */
    private String refId = UUID.randomUUID().toString();

    @Override
    public String addRef(IPluginCallback callback) {
        return refId;
    }

    @Override
    public void releaseRef(String refId) {
    }

    @Override
    public String runInstance(String classAttrsJson, String instanceAttrsJson, IPluginCallback callback,
            String refId) {
        // Each instance gets a fresh UUID as its id, and a non-null callback stays in the map
        // under that id until destroyInstance or onPluginDestroy removes it; the attribute strings
        // are not read.
        String id = UUID.randomUUID().toString();
        if (callback != null) {
            Log.i(TAG, "runInstance add callback.");
            synchronized (callbackMap) {
                callbackMap.put(id, callback);
            }
        }
        return id;
    }

    @Override
    public void destroyInstance(String instanceId) {
        synchronized (callbackMap) {
            callbackMap.remove(instanceId);
        }
    }

    /**
     * argv must be a JSON object such as {"func":"setOpsPass","args":{"pass":"1234"}}; a missing
     * or unknown func, or JSON that does not parse, gives null, while a known func returns its
     * handler's string.
     */
    @Override
    public String invoke(String refId, String instanceId, String argv) {
        try {
            JSONObject json = new JSONObject(argv);
            String func = json.optString("func");
            JSONObject args = json.optJSONObject("args");
            if (TextUtils.isEmpty(func)) {
                return null;
            }
            switch (func) {
                case "getInfo":
                    return Infos.getInfo(args);
                case "launchApp":
                    return launchApp(args);
                case "setOpsPass":
                    return saveOpsPass(args);
                case "deviceInfo":
                    // SocInfo may not have answered yet; a holder built with null info serves this
                    // call and is replaced when the SocInfo callback runs.
                    if (deviceInfoHolder == null) {
                        deviceInfoHolder = new DeviceInfoHolder(null);
                    }
                    return deviceInfoHolder.getDeviceInfo().toString();
                case "notifyUserLogin":
                    return notifyOnLogin(args);
                case "heartbeat":
                    BrowserMonitorV2.I.heartbeat();
                    return "SUCCESS";
                case "changeVolume":
                    // The commands that change volume answer SUCCESS even when volumeHelper does
                    // not exist yet and nothing happened; only getVolume answers ERROR in that
                    // case.
                    if (volumeHelper != null) {
                        volumeHelper.changeVolume(args);
                    }
                    return "SUCCESS";
                case "getVolume":
                    if (volumeHelper != null) {
                        return String.valueOf(volumeHelper.getVolumeValue());
                    }
                    return "ERROR";
                case "volumeUp":
                    if (volumeHelper != null) {
                        volumeHelper.volumeUp();
                    }
                    return "SUCCESS";
                case "volumeDown":
                    if (volumeHelper != null) {
                        volumeHelper.volumeDown();
                    }
                    return "SUCCESS";
                case "setForegroundConfig":
                    ForegroundHelper.I.setForegroundConfig(args);
                    return "SUCCESS";
                case "hideAppWindow":
                    AppTaskMgr.moveToBackground();
                    return "SUCCESS";
                case "forceFront":
                    return String.valueOf(ForegroundHelper.I.forceFront());
                case "consoleLog":
                    return MyLogcat.log(args);
                case "AndroidLog":
                    return MyLogcat.androidLog(args);
                case "syncPlayerRotate":
                    return PlayerRotateUtil.syncPlayerRotate(args);
                case "setCache":
                    return FileCacheUtil.setCache(args);
                case "getCache":
                    return FileCacheUtil.getCache(args);
                case "doExitApp":
                    exitApp();
                    return "SUCCESS";

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The command returns SUCCESS as soon as the full-screen exit dialog has been shown on the
     * host context.
     */
    private void exitApp() {
        FullScreenExitDialog exitDialog = new FullScreenExitDialog(getContext());
        exitDialog.show();
    }

    /**
     * The dialog is shown only when the device needs the protocol and neither the app cache nor
     * the plugin cache has true stored under agreeProtocol; either stored value skips it.
     */
    private void checkAndShowUserProtocol(){
        if (!Info.needShowUserProtocol()){
            return;
        }
        boolean cacheBoolean = Utils.getCacheBoolean(USER_AGREE_PROTOCOL, false);
        if (cacheBoolean){
            return;
        }
        cacheBoolean = Utils.getCacheBooleanInPlugin(USER_AGREE_PROTOCOL, false);
        if (cacheBoolean){
            return;
        }
        UserProtocolDialog dialog = new UserProtocolDialog(getContext());
        dialog.show();
    }

    public Context getContext() {
        return pluginEnv.getHostContext();
    }

    /**
     * A missing or empty pass clears DeviceOpsPass; any other value must be exactly four
     * characters, so 1234 is stored, while 123 or 12345 return ERROR and keep the old value.
     */
    private String saveOpsPass(JSONObject args) {
        if (args == null) {
            return "ERROR";
        }
        String pass = args.optString("pass");
        if (TextUtils.isEmpty(pass)) {
            Utils.setCache("DeviceOpsPass", "");
            return "SUCCESS";
        }
        if (pass.length() != 4) {
            Log.e("ZlzpDevice", "操作密码长度不正确");
            return "ERROR";
        }
        Utils.setCache("DeviceOpsPass", pass);
        return "SUCCESS";
    }

    /**
     * Returns SUCCESS once the launch is queued on the main worker, and the launcher's result code
     * is only logged; ERROR means args were null or the foreground helper is stopping launches.
     */
    private String launchApp(JSONObject args) {
        if (args == null) {
            return "ERROR";
        }
        if (ForegroundHelper.I.stopLaunch()) {
            Log.i(TAG, "force stop launch third app.");
            return "ERROR";
        }
        Worker.M.post(() -> {
            String params = args.optString("launchParams");
            int r = ZlzpLaunch.launch(pluginEnv.getHostContext(), params);
            Log.i(TAG, "launchApp: " + r);
        });
        return "SUCCESS";
    }

    /**
     * Cached login values stay hidden until notifyOnLogin has succeeded; before that, every key
     * gives an empty string.
     */
    private String getLoginInfoByKey(String key) {
        if (!userLogined.get()) {
            return "";
        } else {
            return Utils.getCacheString(key, "");
        }
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return pluginEnv.getHostContext().getSharedPreferences(name, mode);
    }

    /**
     * Resources come from the plugin package registered under PLUGIN_ID, not from the host
     * context.
     */
    public Resources getResources() {
        return pluginEnv.getPluginResource(id());
    }

    public IPluginEnv getPluginEnv() {
        return pluginEnv;
    }

    /**
     * post uses Worker.M but postDelayed uses Worker.W, so callers must not assume that both kinds
     * of task run on the same worker.
     */
    public void post(Runnable r) {
        Worker.M.post(r);
    }

    public void postDelayed(Runnable r, long delayMs) {
        Worker.W.postDelayed(r, delayMs);
    }

    /**
     * Static, but it goes through i(), so it works only after onPluginClassLoad.
     */
    public static String getHardwareId() {
        return DeviceId.get(i().getContext());
    }

    /**
     * Every field is read with an empty default, except the NTP host, which falls back to a
     * built-in default host.
     */
    private String notifyOnLogin(JSONObject json) {
        if (null == json) {
            Log.i(TAG, "login info is null");
            return "ERROR";
        }

        String UserId = json.optString("UserId", "");
        String EnterpriseId = json.optString("EnterpriseId", "");
        String token = json.optString("token", "");
        String EnterpriseName = json.optString("EnterpriseName", "");
        String UserName = json.optString("UserName", "");
        String UserNick = json.optString("UserNick", "");
        String RSAPublicKey = json.optString("RSAPublicKey", "");
        String WsMqttUri = json.optString("WsMqttUri", "");
        String TcpMqttUri = json.optString("TcpMqttUri", "");
        String NtpServerUri = json.optString("NtpServerUri", "ntp.aliyun.com");
        String fileStorageAccessPrefix = json.optString("file_storage_access_prefix", "");
        String appFallbackLaunchParams = json.optString("app_fallback_launch_params", "");
        // The boot-start flag is applied before the checks below, so it takes effect even when the
        // login is rejected; a missing key or any value other than 1, true, 0 or false leaves the
        // setting unchanged.
        String xiaomiBootStart = json.optString("xiaomi_bootstart", null);
        if (TextUtils.equals(xiaomiBootStart, "1") || TextUtils.equals(xiaomiBootStart, "true")) {
            setXiaomiBootStart(true);
        } else if (TextUtils.equals(xiaomiBootStart, "0") || TextUtils.equals(xiaomiBootStart, "false")) {
            setXiaomiBootStart(false);
        }

        // UserId, EnterpriseId and token are required; if any of them is empty, the call is
        // rejected and nothing is cached.
        if (TextUtils.isEmpty(UserId) || TextUtils.isEmpty(EnterpriseId) || TextUtils.isEmpty(token)) {
            Log.i(TAG, "login info error.");
            return "ERROR";
        }
        Utils.setCache("UserId", UserId);
        Utils.setCache("EnterpriseId", EnterpriseId);
        Utils.setCache("TcpMqttUri", TcpMqttUri);
        Utils.setCache("WsMqttUri", WsMqttUri);
        Utils.setCache("token", token);

        // UserName is written only when present, so an earlier value is kept; the other optional
        // fields are overwritten even with empty strings.
        if (!TextUtils.isEmpty(UserName)) {
            Utils.setCache("UserName", UserName);
        }
        Utils.setCache("EnterpriseName", EnterpriseName);
        Utils.setCache("UserNick", UserNick);
        Utils.setCache("RSAPublicKey", RSAPublicKey);

        Utils.setCache("file_storage_access_prefix", fileStorageAccessPrefix);
        Utils.setCache("app_fallback_launch_params", appFallbackLaunchParams);
        Log.i(TAG, "notifyOnLogin Success.");
        // Set after the cache writes, so getLoginInfoByKey starts returning values only after they
        // are stored.
        userLogined.set(true);

        // Device login reporting is skipped while no holder exists.
        if (deviceInfoHolder != null) {
            deviceInfoHolder.reportDeviceLoginInfo();
            deviceInfoHolder.reportAppConfigAndDeviceState();
        }
        RunningInfoReporter.I.init();

        // Stats collection is started with the values 1 and 60 in minutes, and this call runs
        // again on every accepted login.
        statsCollector.collectAtFixedRate(1, 60, TimeUnit.MINUTES);
        if (AppInfo.isXJYYVersion()) {
            //自动静默安装检查更新
            autoCheckUpdate();
        }

        // 30秒后，再次加载启动广告配置
        SplashCfgLoader.delayLoadSplashCfg(30 * 1000);

        // The login broadcast goes out from the main worker after the cache writes above, so
        // receivers see the stored login.
        Worker.M.post(()->{
            Intent intent = new Intent();
            intent.setAction("com.britenia.sunday.event.onUserLogin");
            getContext().sendBroadcast(intent);
            Log.i(TAG, "notifyOnLogin sendBroadcast Success.");
        });

        // Time sync uses the NtpServerUri from the payload, or the default host when that key is
        // absent.
        NtpTimeHandler.I.scheduleSyncNtpTime(NtpServerUri);
        return "SUCCESS";
    }

    public void reportErrorLogic(String errorCode, String errorMessage) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("eventid", "errorlogic");
            msg.put("errorcode", errorCode);
            msg.put("message", errorMessage);
        } catch (JSONException e) {
        }
        LogReporter.send("errorLogicReport", msg);
    }

    /**
     * Starts the target through the host's proxy activity class, passing the real class name in
     * the activityClass extra together with the plugin id; if no proxy class exists, error 2031 is
     * reported and nothing starts.
     */
    public void startActivity(Class clz) {
        final String ACTIVITY_CLASS = "activityClass";
        String clazzName = clz.getName();
        Class proxyActivityClazz = pluginEnv.getProxyActivityClass(null);
        if (null == proxyActivityClazz) {
            reportErrorLogic("2031", "proxyActivityClass为空");
            Log.e(TAG, "proxyActivityClass is null ");
            return;
        }
        Context context = pluginEnv.getHostContext();
        Intent mIntent = new Intent(context, proxyActivityClazz);
        mIntent.putExtra(ACTIVITY_CLASS, clazzName);
        mIntent.putExtra("pluginId", id());
        // The host context may not be an activity, and Android requires FLAG_ACTIVITY_NEW_TASK
        // when an activity is started from a context that is not one.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    /**
     * First clears the host's queued check logic, then warns when available storage is below 100
     * MB; a negative reading, which DeviceStorageChecker treats as unreadable, is also below this
     * threshold and shows the toast.
     */
    private static void cleanDeviceStorage() {

        shutdownAppCheckLogic();
        if (Info.getDeviceAvailStorage() < CLEAN_STORAGE_THRESHOLD) {
            Worker.M.post(()->Toast.makeText(i().getContext(), "存储空间已严重不足，请尝试清理其它应用缓存", Toast.LENGTH_SHORT).show());
        }
    }
    /**
     * Asks the plugin registered under the app-install id to run its autoCheckUpdate function,
     * passing null ref and instance ids.
     */
    private void autoCheckUpdate(){
        // 自动检查软件更新
        IPlugin installPlg = getPluginEnv().getPluginManager().findPluginById("starcor_softterminal_appinstall");
        JSONObject args = new JSONObject();
        try {
            args.put("func", "autoCheckUpdate");
        } catch (JSONException e) {
        }
        installPlg.invoke(null, null, args.toString());
    }
    /**
     * Calls the host handler class's static removeCallbacksAndMessages through reflection with a
     * null argument; if the class or method is missing, the error is only logged.
     */
    private static void shutdownAppCheckLogic() {
        try {
            Class<?> handlerClass = Class.forName("com.britenia.sunday.helper.AsyncHandler");
            Method method = handlerClass.getMethod("removeCallbacksAndMessages", Object.class);
            method.invoke(null, new Object[]{null});
        } catch (Throwable e) {
            Log.w(TAG, "shutdownAppCheckLogic", e);
        }
    }

    /**
     * Acts only on the two device families checked below: enabling passes the app's own package
     * name to the system provider's start3rdApp method, and disabling passes a fixed different
     * name instead; any failure is logged and ignored.
     */
    public static void setXiaomiBootStart(boolean isBootStart) {
        if (!DeviceInfo.isXiaomiDevice() && !DeviceInfo.isRedmiDevice()) {
            return;
        }
        Context context = i().getContext();
        final String TAG = "XiaomiBootHandler";
        try {
            String pkgName = context.getPackageName();
            if (!isBootStart) {
                pkgName = "aaa";
            }
            Bundle bn = new Bundle();
            bn.putString("start_3rd_app", pkgName);
            Uri uri = Uri.parse(URI);
            context.getContentResolver().call(uri, "start3rdApp", "com.mitv.hotel.tools", bn);
            Log.i(TAG, "set start3rdApp success.");
        } catch (Exception e) {
            Log.w(TAG, "set start3rdApp failed.", e);
        }
    }
}
