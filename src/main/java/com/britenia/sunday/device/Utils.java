/*
 * Gathers device helpers for a plugin. It resolves a MAC address and an IPv4 address from network
 * interfaces, computes hex MD5 strings with a per-thread digest, and reads and writes boolean,
 * string and int settings through CacheHelper using the context from DevicePlugin.i(). MAC lookup
 * tries eth interfaces before wlan ones, and for each family tries getHardwareAddress by
 * reflection before parsing netcfg output; the result is kept in a static field. Config calls
 * check for a PrefrencesConfigHelper entry before touching the cache. Account, cache and debug
 * actions clear stored keys and then send JSON commands to the host app plugin or the
 * "zlzp-remoteCtrl" plugin, several ending in a host restart.
 */
package com.britenia.sunday.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IScreenCapture;
import com.britenia.sunday.plugin.base.AppCacheMgr;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.StorageUtils;
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.sunday.plugin.base.plugin.PluginInvokerBuilder;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Cached MAC string. Once it is non-empty, including the fallback "unknown", every later
     * getMacAddr call returns it without touching the network interfaces.
     */
    private static String mac;
    private static final String TAG = "Utils";

    /**
     * Fills the cache on first use: ethernet MAC first, then wlan, else the literal "unknown", so
     * the result is never empty after that call. Nothing is synchronized, so concurrent first
     * calls may each compute it.
     */
    public static String getMacAddr() {

        if (TextUtils.isEmpty(mac)) {
            mac = getEthMac();
            // length() relies on getEthMac returning a non-null string; both of its sources return
            // "" when they fail.
            if (mac.length() == 0) {
                mac = getWlanMac();
            }

            if (mac.length() == 0)
                mac = "unknown";
        }

        return mac;
    }

    public static String getLocalIp() {
        String ipAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                for (; inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "获取本地ip地址失败");
            ex.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * Looks for an interface named "eth" plus digits. Both sources produce hyphen-separated pairs
     * such as "00-1A-2B-3C-4D-5E". Returns "" when neither source finds a match.
     */
    public static String getEthMac() {
        String mac = getMacLevel9("eth[0-9]+");
        if (TextUtils.isEmpty(mac)) {
            mac = getMacNetCfg("eth[0-9]+");
        }

        if (!TextUtils.isEmpty(mac)) {
            mac.toUpperCase(Locale.CHINA);

            // 17 is six two-digit hex pairs plus five separators. Any other length is logged at
            // error level but is still returned.
            if (mac.length() != 17) {
                Log.e(TAG, "getLanMac mac:" + mac);
            } else {
                Log.i(TAG, "getLanMac mac:" + mac);
            }
        }
        return mac;
    }

    /**
     * Same lookup as getEthMac, but matching interface names "wlan" plus digits.
     */
    public static String getWlanMac() {
        String mac = getMacLevel9("wlan[0-9]+");

        if (TextUtils.isEmpty(mac)) {
            mac = getMacNetCfg("wlan[0-9]+");
        }

        if (!TextUtils.isEmpty(mac)) {
            mac.toUpperCase(Locale.CHINA);

            if (mac.length() != 17) {
                Log.e(TAG, "getWLANMac mac:" + mac);
            } else {
                Log.i(TAG, "getWLANMac mac:" + mac);
            }
        }
        return mac;
    }

    /**
     * getHardwareAddress is looked up by reflection, so a missing method lands in
     * NoSuchMethodException and gives "" instead of failing. Interfaces with no hardware address
     * are skipped, and the first matching name in enumeration order wins. Each caught exception is
     * logged at debug level and ends in "".
     */
    private static String getMacLevel9(String name_pattern_rgx) {
        String methodTag = "NetTools.getMacLevel9";
        try {
            Method getHardwareAddress = NetworkInterface.class.getMethod("getHardwareAddress");

            for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements(); ) {
                NetworkInterface n = nis.nextElement();

                getHardwareAddress.invoke(n);
                byte[] hw_addr = (byte[]) getHardwareAddress.invoke(n);
                if (hw_addr == null) continue;

                String name = n.getName().toLowerCase(Locale.CHINA);
                String mac = Utils.macString(hw_addr);

                // String.matches needs the whole lowercased name to match. "eth0" matches
                // "eth[0-9]+", but "veth0" and "eth0.1" do not.
                if (name.matches(name_pattern_rgx)) {
                    return mac;
                }
            }
        } catch (SocketException e) {
            Log.d(methodTag, "Exception: SocketException.");
        } catch (SecurityException e) {
            Log.d(methodTag, "Exception: SecurityException.");
        } catch (NoSuchMethodException e) {
            Log.d(methodTag, "Exception: NoSuchMethodException.");
        } catch (IllegalArgumentException e) {
            Log.d(methodTag, "Exception: IllegalArgumentException.");
        } catch (IllegalAccessException e) {
            Log.d(methodTag, "Exception: IllegalAccessException.");
        } catch (InvocationTargetException e) {
            Log.d(methodTag, "Exception: InvocationTargetException.");
        }
        return "";
    }

    /**
     * Runs netcfg, waits for it to exit, then scans its output for a line naming an interface that
     * matches the pattern. The process is destroyed in finally on every path, and errors log at
     * debug level and give "".
     */
    private static String getMacNetCfg(String name_pattern_rgx) {
        String methodTag = "NetTools.getMacNetCfg";
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec("netcfg");

            BufferedReader is = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            proc.waitFor();

            Pattern result_pattern = Pattern.compile("^([a-z0-9]+)\\s+(UP|DOWN)\\s+([0-9./]+)\\s+.+\\s+([0-9a-f:]+)$", Pattern.CASE_INSENSITIVE);

            // ready() stops the loop as soon as no buffered data is available, rather than waiting
            // for end of stream.
            while (is.ready()) {
                String info = is.readLine();

                Matcher m = result_pattern.matcher(info);
                if (m.matches()) {
                    String name = m.group(1).toLowerCase(Locale.CHINA);
                    String status = m.group(2);
                    String ipaddr = m.group(3);
                    // Colons become hyphens and letters become uppercase, so this path gives the
                    // same format as macString.
                    String mac = m.group(4).toUpperCase(Locale.CHINA).replace(':', '-');

                    if (name.matches(name_pattern_rgx))
                        return mac;
                }
            }
        } catch (IOException e) {
            Log.d(methodTag, "Exception: IOException.");
        } catch (InterruptedException e) {
            Log.d(methodTag, "Exception: InterruptedException.");
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return "";
    }

    /**
     * Writes each byte as two uppercase hex digits joined by '-'. %02X on a negative Byte prints
     * its unsigned value, so (byte)0xAB gives "AB". An empty array gives "".
     */
    private static String macString(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte v : mac) {
            if (sb.length() > 0) sb.append("-");
            sb.append(String.format("%02X", v));
        }
        return sb.toString();
    }

    /**
     * Lowercase hex digits indexed by nibble value 0–15, used by MessageDigestCtx.
     */
    private static char[] hexCharMap = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Returns null for null or empty input. Otherwise it returns the 32-character lowercase hex
     * MD5 of the seed in the platform default charset; for example, "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72". new String copies the per-thread buffer, so later calls
     * on the same thread do not change an earlier result.
     */
    public static String calcMd5(String seed) {
        if (TextUtils.isEmpty(seed))
            return null;

        MessageDigestCtx md5 = getMD5();
        return new String(md5.digest(seed.getBytes()));
    }

    /**
     * Any exception gives defValue. That covers null, empty, non-decimal or out-of-range text:
     * ("12x", 5) gives 5, while ("-7", 5) gives -7.
     */
    public static long tryParseLong(String str, long defValue) {
        long ret;
        try {
            ret = Long.parseLong(str);
        } catch (Exception e) {
            ret = defValue;
        }
        return ret;
    }

    /**
     * Same as tryParseLong but bounded by the int range, so "2147483648" gives defValue.
     */
    public static int tryParseInt(String str, int defValue) {
        int ret;
        try {
            ret = Integer.parseInt(str);
        } catch (Exception e) {
            ret = defValue;
        }
        return ret;
    }

    /**
     * Returns false whenever StorageUtils finds no external SD card directory, whatever is stored.
     * Otherwise it returns the stored "sdcard_storage" flag, which defaults to false.
     */
    public static boolean isSdcardStorage(Context context) {
        File sdcardDir = StorageUtils.getExternalSdCardDir(context);
        if (sdcardDir == null)
            return false;

        return getCacheBoolean("sdcard_storage", false);
    }

    /**
     * When the key has never been stored, the default comes from AppInfo.getOfflineModeDefault.
     */
    public static boolean isInOfflineMode(Context context) {
        return getCacheBoolean("app.offline.mode", AppInfo.getOfflineModeDefault(context));
    }

    public static void setInOfflineMode(boolean value) {
        setCache("app.offline.mode", value);
    }

    public static void setSdcardStorage(boolean value) {
        setCache("sdcard_storage", value);
    }

    /**
     * Defaults to true until a value is stored.
     */
    public static boolean isUseTimeOnOff() {
        return getCacheBoolean("time.on.off", true);
    }

    public static void setUseTimeOnOff(boolean value) {
        setCache("time.on.off", value);
    }

    /**
     * The default is true, or false when AppInfo.isJLSJVersion() holds. A stored
     * "app.feature.bootstart" value overrides either default.
     */
    public static boolean isFastBoot() {
        boolean ret = true;
        if (AppInfo.isJLSJVersion())
            ret = false;
        ret = getCacheBoolean("app.feature.bootstart", ret);
        return ret;
    }

    public static void setFastBoot(boolean value) {
        setCache("app.feature.bootstart", value);
    }

    /**
     * Wraps one MessageDigest with a reusable 32-character output buffer. Each digest call
     * overwrites and returns the same array, so one instance must serve only one thread at a time,
     * which getMD5 arranges.
     */
    private static class MessageDigestCtx {

        char[] digestStr = new char[32];
        MessageDigest digest;

        public MessageDigestCtx(MessageDigest digest) {
            this.digest = digest;
        }

        public void reset() {
            digest.reset();
        }

        public char[] digest(byte[] data) {
            byte[] digestVal = digest.digest(data);

            // 16 is the MD5 length in bytes, and each byte fills two characters, high nibble
            // first. Byte 0x9A gives b = 154, then 154/16 = 9 for '9' and 154%16 = 10 for 'a'.
            for (int i = 0; i < 16; i++) {
                // The mask turns the signed byte into 0–255, so division and modulo give valid
                // indexes into hexCharMap.
                int b = digestVal[i] & 0xFF;
                digestStr[i * 2 + 0] = hexCharMap[b / 16];
                digestStr[i * 2 + 1] = hexCharMap[b % 16];
            }
            return digestStr;
        }
    }

    /**
     * One digest context per thread. Weak keys let an entry go once its thread is collected, and
     * every access holds the map's lock because WeakHashMap is not thread-safe.
     */
    private static final WeakHashMap<Thread, MessageDigestCtx> _threadHashMap = new WeakHashMap<Thread, MessageDigestCtx>();

    /**
     * Returns the calling thread's context: it creates and registers one on first use and resets
     * it on reuse. Returns null if the "md5" algorithm cannot be obtained.
     */
    private static MessageDigestCtx getMD5() {
        synchronized (_threadHashMap) {
            final Thread thread = Thread.currentThread();
            MessageDigestCtx messageDigest = _threadHashMap.get(thread);
            if (messageDigest == null) {
                try {
                    MessageDigest md5 = MessageDigest.getInstance("md5");
                    MessageDigestCtx digestCtx = new MessageDigestCtx(md5);
                    _threadHashMap.put(thread, digestCtx);
                    return digestCtx;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            } else {
                messageDigest.reset();
                return messageDigest;
            }
            return null;
        }
    }

    /**
     * Writes through CacheHelper with the context from DevicePlugin.i(); the other setCache
     * overloads differ only in value type.
     */
    public static void setCache (String key, String value) {
        Context context = DevicePlugin.i().getContext();
        CacheHelper.putCacheString(context, key, value);
    }

    public static void setCache (String key, boolean value) {
        Context context = DevicePlugin.i().getContext();
        CacheHelper.putCacheBoolean(context, key, value);
    }

    /**
     * Uses the separate "app_cache_plugin" preferences file rather than CacheHelper. It skips the
     * write when the key already holds the same value; otherwise commit() writes synchronously on
     * the caller's thread.
     */
    public static void setCacheInPlugin (String key, boolean value) {
        SharedPreferences sp = DevicePlugin.i().getSharedPreferences("app_cache_plugin", Context.MODE_PRIVATE);
        if (sp.contains(key)) {
            if (sp.getBoolean(key, value) == value) {
                return;
            }
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key ,value);
        editor.commit();
    }

    /**
     * Reads only the "app_cache_plugin" file, so keys written through setCache are not seen here.
     */
    public static boolean getCacheBooleanInPlugin(String key, boolean defValue) {
        SharedPreferences sp = DevicePlugin.i().getSharedPreferences("app_cache_plugin", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static void setCache (String key, int value) {
        Context context = DevicePlugin.i().getContext();
        CacheHelper.putCacheInt(context, key, value);
    }

    public static String getCacheString (String key, String defValue) {
        Context context = DevicePlugin.i().getContext();
        return CacheHelper.getCacheString(context, key, defValue);
    }

    public static boolean getCacheBoolean (String key, boolean defValue) {
        Context context = DevicePlugin.i().getContext();
        return CacheHelper.getCacheBoolean(context, key, defValue);
    }

    public static int getCacheInt (String key, int defValue) {
        Context context = DevicePlugin.i().getContext();
        return CacheHelper.getCacheInt(context, key, defValue);
    }


    /**
     * Lowercases with the default locale and matches a substring in either the manufacturer or the
     * brand field.
     */
    public static boolean isXiaomiDevice () {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();

        if (manufacturer.contains("xiaomi") || brand.contains("xiaomi"))
            return true;

        return false;
    }

    /**
     * Both the device node and the system directory must exist; either one alone gives false.
     */
    public static boolean isSmdtDevice() {
        File mcuFile = new File("/dev/McuCom");
        File smdtDir = new File("/system/smdt");

        return mcuFile.exists() && smdtDir.exists();
    }

    public static void removeCache(String key) {

        Context context = DevicePlugin.i().getContext();
        CacheHelper.removeCache(context, key);
    }

    /**
     * Flips a registered boolean setting. Keys unknown to PrefrencesConfigHelper return false and
     * change nothing. The two browser keys take their default from AppInfo flags and all others
     * from the item default, mirroring getConfig; the negated value is stored. For example, an
     * unset key with default true is stored as false, and the method returns true.
     */
    public static boolean switchConfig(String key) {
        PrefrencesConfigHelper.PrefrencesItem item = PrefrencesConfigHelper.getPrefrencesItem(key);

        if (item == null)
            return false;
        boolean v;
        if ("app.features.xwalkbrowser".equals(key)) {
            Context context = DevicePlugin.i().getContext();
            v = CacheHelper.getCacheBoolean(context, key, AppInfo.isXWalkEnabled());
        } else if ("app.features.x5browser".equals(key)) {
            Context context = DevicePlugin.i().getContext();
            v = CacheHelper.getCacheBoolean(context, key, AppInfo.isX5Enabled());
        } else {
            v = getCacheBoolean(key, item.getDefaultValue());
        }
        setCache(key, !v);
        return true;
    }
    /**
     * Returns false for unregistered keys. Its choice of default must stay in step with
     * switchConfig, or toggling an unset key would store the same value it already reports.
     */
    public static boolean getConfig(String key) {
        PrefrencesConfigHelper.PrefrencesItem item = PrefrencesConfigHelper.getPrefrencesItem(key);

        if (item == null)
            return false;

        if ("app.features.xwalkbrowser".equals(key)) {
            Context context = DevicePlugin.i().getContext();
            return CacheHelper.getCacheBoolean(context, key, AppInfo.isXWalkEnabled());
        } else if ("app.features.x5browser".equals(key)) {
            Context context = DevicePlugin.i().getContext();
            return CacheHelper.getCacheBoolean(context, key, AppInfo.isX5Enabled());
        } else {
            return getCacheBoolean(key, item.getDefaultValue());
        }
    }
    /**
     * Unregistered keys are ignored without any signal to the caller.
     */
    public static void setConfig(String key, boolean config) {
        PrefrencesConfigHelper.PrefrencesItem item = PrefrencesConfigHelper.getPrefrencesItem(key);

        if (item == null)
            return;

        setCache(key, config);
    }

    /**
     * Ignores null and swallows IOException, so it can be called from finally blocks without
     * adding a new exception.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Removes the stored account keys, the web view cache and the splash image directory under the
     * storage dir. It restarts the host last, so all cleanup runs first.
     */
    public static void logout(Context context) {
        removeCache("EnterpriseId");
        removeCache("UserId");
        removeCache("UserName");
        removeCache("EnterpriseName");
        removeCache("token");

        AppCacheMgr.cleanWebViewCache(context);

        String storageDir = StorageUtils.getStorageDir(context);
        File splashImageDir = new File(storageDir, "splash_image_dir");
        FileUtil.cleanDir(splashImageDir);

        killAndRestart();
    }

    /**
     * Drops the stored entry URL and all app caches, then restarts the host.
     */
    public static void clearCache(Context context) {
        removeCache("ServerConfigEntryUrl");
        AppCacheMgr.cleanAllCache(context);
        killAndRestart();
    }

    /**
     * Sends the raw JSON command {"func": "restartApp"} and expects getPluginHostApp() to return a
     * plugin.
     */
    public static void killAndRestart() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();

        pluginEnv.getPluginHostApp().invoke(null, null,
                "{\"func\": \"restartApp\"}");
    }

    /**
     * Entrance, message and preload URLs are stored as empty strings rather than removed, then the
     * host restarts.
     */
    public static void clearEntranceSetting() {
        Utils.setCache("entrance_url", "");
        Utils.setCache("message_url", "");
        Utils.setCache("preload_url", "");

        killAndRestart();
    }

    /**
     * Enabling takes a screenshot, turns on the debug float and starts the web log server on
     * "zlzp-remoteCtrl" if that plugin exists. Disabling turns the float off and shuts the server
     * down, but takes no screenshot.
     */
    public static void onDebugModeChange(Context context, final boolean debugModeEnabled) {
        IPlugin rtcPlugin = DevicePlugin.i().getPluginEnv().getPluginManager().findPluginById("zlzp-remoteCtrl");

        if (debugModeEnabled) {
            startScreenShot(context);
            handleOpenFloat(context);
            if (rtcPlugin != null) {
                rtcPlugin.invoke(null, null,
                        PluginInvokerBuilder.buildInvokeArgs(
                                "startWebLogServer"));
            }
        } else {
            handleCloseFloat(context);
            if (rtcPlugin != null) {
                rtcPlugin.invoke(null, null,
                        PluginInvokerBuilder.buildInvokeArgs(
                                "shutdownWebLogServer"));
            }
        }
    }

    /**
     * setConfig stores "app.debug.float" only if the key is registered, but the host is notified
     * either way.
     */
    private static void handleOpenFloat(Context context) {
        Utils.setConfig("app.debug.float", true);
        notifyShowFloat(context, true);
    }

    private static void handleCloseFloat(Context context) {
        Utils.setConfig("app.debug.float", false);
        notifyShowFloat(context, false);
    }

    private static void notifyShowFloat(Context context, final boolean on) {
        // 5.3 hosts get restarted instead of switching the float window
        String version = AppInfo.getVersionName(context);

        // startsWith matches "5.3.1" and also "5.30". In that case the restart is posted through
        // Worker.M; other versions get "debugFloatSwitch" with the enable flag right away on the
        // caller's thread.
        if (version.startsWith("5.3")) {
            Worker.M.post(() -> {
                IPlugin pluginHostApp = DevicePlugin.i().getPluginEnv().getPluginHostApp();
                if (pluginHostApp != null) {
                    pluginHostApp.invoke(null, null,
                            PluginInvokerBuilder.buildInvokeArgs("restartApp"));
                }
            });
        } else {
            IPlugin pluginHostApp = DevicePlugin.i().getPluginEnv().getPluginHostApp();
            if (pluginHostApp != null) {
                pluginHostApp.invoke(null, null, PluginInvokerBuilder.buildInvokeArgs("debugFloatSwitch",
                        new Pair<String, Object>("enable", on)));
            }
        }
    }

    /**
     * Returns early below API 21. The host plugin must implement IScreenCapture; otherwise a toast
     * is shown and no capture starts.
     */
    private static void startScreenShot(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        IPlugin hostApp = DevicePlugin.i().getPluginEnv().getPluginHostApp();

        try {
            // Any Throwable thrown during the type check leads to the same toast and an early
            // return.
            if (!(hostApp instanceof IScreenCapture)) {
                Toast.makeText(context.getApplicationContext(), "请安装最新apk", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Throwable t) {
            Toast.makeText(context.getApplicationContext(), "请安装最新apk", Toast.LENGTH_SHORT).show();
            return;
        }

        ((IScreenCapture) hostApp).taskScreenShot(new IScreenCapture.OnImageReadyCallback() {
            @Override
            public void onImage(int error, Bitmap bmp) {
                // Only error codes -2 and -3 show a toast; every other code shows nothing.
                if (error == -2) {
                    Toast.makeText(context.getApplicationContext(), "请清理APP数据和缓存之后重试", Toast.LENGTH_SHORT).show();
                } else if (error == -3) {
                    Toast.makeText(context.getApplicationContext(), "读取图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * True only when the plugin replies exactly "true". Any other reply, including null, or a
     * missing plugin gives false.
     */
    public static boolean isPowerOnBoot() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin rtcPlugin = pluginEnv.getPluginManager().findPluginById("zlzp-remoteCtrl");

        return rtcPlugin != null && "true".equals(rtcPlugin.invoke(null, null,
                "{\"func\": \"isPowerOnBoot\"}"));
    }

    /**
     * Sends "setPowerOnBoot" with a "modeEnable" flag; it does nothing when "zlzp-remoteCtrl" is
     * not found.
     */
    public static void setPowerOnBoot(boolean powerOnBoot) {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin rtcPlugin = pluginEnv.getPluginManager().findPluginById("zlzp-remoteCtrl");
        String invokeArgs = PluginInvokerBuilder.buildInvokeArgs("setPowerOnBoot",
                Pair.create("modeEnable", powerOnBoot));
        if (rtcPlugin != null) {
            rtcPlugin.invoke(null, null, invokeArgs);
        }
    }

    /**
     * Expects "zlzp-remoteCtrl" to be installed, because the result of findPluginById is used
     * directly.
     */
    public static void appBootStart() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin rtcPlugin = pluginEnv.getPluginManager().findPluginById("zlzp-remoteCtrl");
        String invokeArgs = PluginInvokerBuilder.buildInvokeArgs("appBootStart");
        rtcPlugin.invoke(null, null, invokeArgs);
    }

    /**
     * Tries vendor-specific settings launches in order. Each branch returns once its launch call
     * succeeds, and an exception falls through to the next branch. The platform settings screen is
     * the last resort, with a toast if even that fails.
     */
    public static void openSysSetting(Context context) {
        if (Utils.isXiaomiDevice()) {
            try {
                Intent xiaomiSettingIntent = context.getPackageManager().getLaunchIntentForPackage("com.xiaomi.mitv.settings");
                // getLaunchIntentForPackage returns null when the package is absent. The
                // NullPointerException that follows is caught, so control falls through to the
                // next check.
                xiaomiSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(xiaomiSettingIntent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (DeviceInfo.isTclBussDevice()) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.tcl.settings","com.tcl.settings.ShowWindowService");
                intent.putExtra("flag", 1);
                intent.putExtra("isFromHotelMenu", true);
                intent.putExtra("Type", "Settings");
                intent.putExtra("Catagory", "network");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.tcl.settings.SHOW_WINDOW");
                context.startService(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The business check runs first, so devices matching both open the network category. A
        // device matching only isTclDevice opens the "main" item.
        if (DeviceInfo.isTclDevice()) {
            try {
                Intent startIntent = new Intent();
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.setClassName("com.tcl.settings", "com.tcl.settings.ShowWindowService");
                startIntent.setAction("com.tcl.settings.SHOW_WINDOW");
                startIntent.putExtra("Type", "Settings");
                startIntent.putExtra("ITEM", "main");
                context.startService(startIntent);
                return;
            } catch (Exception e) {
            }
        }

        // This sends a broadcast, so a return here means only that it was sent, not that any
        // receiver showed settings.
        if (DeviceInfo.isAOC_HisiVDevice() || DeviceInfo.isAOC_MT9632Device()) {
            try {
                Intent intent = new Intent();
                intent.setAction("cms.intent.action.SettingsOSD");
                context.sendBroadcast(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the settings activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(), "启动失败", Toast.LENGTH_SHORT).show();
        }
    }
}
