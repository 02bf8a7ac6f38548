/*
 * Gathers device, build and runtime details as strings or numbers for display and reporting. All
 * of it goes through static methods that reach the platform via the context held by
 * DevicePlugin.i(). Host build values such as the build date, channel and spCode are read by
 * reflection from static fields of the class HostBuildConfig.get returns. App flags come from
 * static methods of a class loaded by name through the context's class loader, and most failures
 * in these lookups end in an empty string, null or false. needShowUserProtocol combines locale,
 * channel, device, spCode and version code into one decision, while getEngine chains
 * getCurrentWebViewPackage and reflective helpers chosen by SDK level.
 */
package com.britenia.sunday.device;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.HostBuildConfig;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.PluginEnvCompat;
import com.britenia.sunday.plugin.base.ScreenUtils;
import com.britenia.sunday.plugin.base.StorageUtils;
import com.britenia.sunday.plugin.base.SystemUtils;
import com.britenia.sunday.plugin.base.ui.LanguageHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Info {

    /**
     * Joins every supported ABI with ", " and trims the trailing separator, e.g.
     * {"arm64-v8a","armeabi-v7a"} gives "arm64-v8a, armeabi-v7a", and an empty array gives "".
     * Before Lollipop only the primary and secondary ABI fields exist, so both are joined even
     * when the second is empty.
     */
    public static String getSupportAbi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            StringBuilder str = new StringBuilder();
            for (String abi : abis) {
                str.append(abi);
                str.append(", ");
            }
            String supportAbis = str.toString();
            if (supportAbis.endsWith(", ")) {
                supportAbis = supportAbis.substring(0, supportAbis.length() - 2);
            }
            return supportAbis;
        } else {
            return Build.CPU_ABI + ", " + Build.CPU_ABI2;
        }
    }

    /**
     * Reads the static BUILD_DATE_TIME field, with a null receiver because it is static, from the
     * host build-config class. Any exception, including a missing class or field, leaves the
     * result as "".
     */
    public static String getBuildDateAsString() {
        String date = "";
        Class<?> c;
        try {
            c = HostBuildConfig.get(DevicePlugin.i().getContext());
            Field field = c.getDeclaredField("BUILD_DATE_TIME");
            date = (String) field.get(null);//静态变量访问，参数传null
        } catch (Exception e) {

        }
        return date;
    }

    public static boolean getClearStorageTipAsBoolean() {
        return true;
    }

    /**
     * Branches are checked in order and the first match wins. When LanguageHelper reports an
     * English locale the answer is false before any other check. Otherwise one named channel needs
     * a version code of at least 51300, one listed device on Android P is always false, spCode
     * "1212" is true, and this package with an empty spCode needs a code above 51393. Example:
     * channel null, spCode "", package matching, code 51394 gives true, while 51393 gives false. A
     * null spCode never equals "".
     */
    public static boolean needShowUserProtocol() {
        Context context = DevicePlugin.i().getContext();
        if (LanguageHelper.isEnglishLocale(context)) {
            return false;
        }

        if ("dangbei".equals(getFlavorChannel())) {
            return getAppVersionCode() >= 51300;//版本51300起显示 用户协议、隐私协议

        } else if ("a35_box".equalsIgnoreCase(SystemUtils.getPropString("ro.product.device", ""))
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            return false; //不显示

        } else if ("1212".equals(getSpCode())) {
            return true;

        } else if ("com.britenia.sunday".equals(context.getPackageName())
                && ("".equals(getSpCode()) && getAppVersionCode() > 51393)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * 获取本地ip地址
     */
    public static String getLocalIp() {
        // Walks interfaces in enumeration order and returns the first IPv4, non-loopback address,
        // so with several active networks the result depends on that order. IPv6-only hosts, no
        // match or a SocketException give "".
        String ipAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("Info", "获取本地ip地址失败");
            ex.printStackTrace();
        }
        return ipAddress;
    }


    /**
     * Loads AppVersion by name through the context's class loader and calls its static no-argument
     * getAppVersion. String.valueOf turns a null result into "null", and any failure returns null.
     */
    public static String getAppVersion() {
        Context context = DevicePlugin.i().getContext();
        ClassLoader classLoader = context.getClassLoader();
        try {
            Class<?> aClass = classLoader.loadClass("com.britenia.sunday.version.AppVersion");
            Method appVersionMethod = aClass.getMethod("getAppVersion");
            if (appVersionMethod != null) {
                Object result = appVersionMethod.invoke(null);
                return String.valueOf(result);
            }
        } catch (Exception e) {

        }
        return null;
    }


    /**
     * Same reflective read as the build date, here of FLAVOR_channel, but a failure returns null.
     * Callers therefore compare with the literal on the left, as needShowUserProtocol does.
     */
    public static String getFlavorChannel() {
        String channel = null;
        Class<?> c;
        try {
            c = HostBuildConfig.get(DevicePlugin.i().getContext());
            Field field = c.getDeclaredField("FLAVOR_channel");
            channel = (String) field.get(null);//静态变量访问，参数传null
        } catch (Exception e) {

        }
        return channel;
    }

    /**
     * Reads the static spCode field. Only a missing class, a missing field or an access error is
     * caught and yields null; other exceptions reach the caller.
     */
    public static String getSpCode() {
        String value = null;
        Class<?> c;
        try {
            c = HostBuildConfig.get(DevicePlugin.i().getContext());
            Field field = c.getDeclaredField("spCode");
            value = (String) field.get(null);//静态变量访问，参数传null
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * The two optional engines are checked first, in that order, and the first enabled one wins.
     * Otherwise the system WebView is shown as "WebView [package][version]" when its package is
     * found. If not, the text is "WebView " plus getSystemWebViewVersion, which asks for the same
     * package again and so gives "WebView null" when it is still unknown.
     */
    public static String getEngine() {
        if (AppInfo.isXWalkEnabled()) {
            return "Xwalk " + getXWalkAppVersion();
        } else if (AppInfo.isX5Enabled()) {
            return "X5 " + getX5Version();
        }
        PackageInfo packageInfo = getCurrentWebViewPackage();
        if (packageInfo != null) {
            return String.format("WebView [%s][%s]", packageInfo.packageName, packageInfo.versionName);
        } else {
            return "WebView " + getSystemWebViewVersion();
        }
    }

    /**
     * Reads the engine's build version constant through reflection, so the class need not be
     * present at compile time. Any Throwable, including a missing class, gives "unknown".
     */
    private static String getXWalkAppVersion() {
        try {
            Class<?> clazz = Class.forName("org.xwalk.core.XWalkAppVersion");
            Field field = clazz.getField("XWALK_BUILD_VERSION");
            return (String) field.get(null);
        } catch (Throwable e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * Calls the SDK's static getTbsVersion(Context) reflectively and turns the result into text.
     * Any Throwable gives "unknown".
     */
    private static String getX5Version() {
        try {
            Class<?> clazz = Class.forName("com.tencent.smtt.sdk.QbSdk");
            Method method = clazz.getMethod("getTbsVersion", Context.class);
            Object value = method.invoke(null, DevicePlugin.i().getContext());
            return String.valueOf(value);
        } catch (Throwable e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * Formats available and total system memory as "available/total", each passed through
     * Formatter.formatFileSize for readable units.
     */
    public static String getMemInfo() {
        ActivityManager activityManager = (ActivityManager) DevicePlugin.i().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return Formatter.formatFileSize(DevicePlugin.i().getContext(), memoryInfo.availMem) + "/" + Formatter.formatFileSize(DevicePlugin.i().getContext(), memoryInfo.totalMem);
    }

    public static long getDeviceMemory() {
        ActivityManager activityManager = (ActivityManager) DevicePlugin.i().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static long getDeviceAvailMemory() {
        ActivityManager activityManager = (ActivityManager) DevicePlugin.i().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Reports free and total space of the filesystem holding path as "free/total". For a path that
     * names no existing file, File returns 0 for both.
     */
    public static String getStorageInfo(final String path) {
        File file = new File(path);
        long totalSize = file.getTotalSpace();
        long availableSize = file.getFreeSpace();
        return Formatter.formatFileSize(DevicePlugin.i().getContext(), availableSize) + "/" + Formatter.formatFileSize(DevicePlugin.i().getContext(), totalSize);
    }

    /**
     * Total bytes of the volume behind the directory StorageUtils.getStorageDir returns;
     * getDeviceAvailStorage reads the free bytes of that same volume.
     */
    public static long getDeviceStorage() {
        File file = new File(StorageUtils.getStorageDir(DevicePlugin.i().getContext()));
        return file.getTotalSpace();
    }

    public static long getDeviceAvailStorage() {
        File file = new File(StorageUtils.getStorageDir(DevicePlugin.i().getContext()));
        return file.getFreeSpace();
    }

    /**
     * Returns the raw text of /proc/loadavg, which holds load averages and process counts, or "-"
     * when the read fails.
     */
    public static String getLoadAvg() {
        try {
            return FileUtil.readFileAsString(new File("/proc/loadavg"));
        } catch (Exception e) {

        }
        return "-";
    }


    /**
     * Returns /proc/uptime as read (seconds since boot, then idle seconds), or "-" on failure.
     */
    public static String getUpTime() {
        try {
            return FileUtil.readFileAsString(new File("/proc/uptime"));
        } catch (Exception e) {

        }
        return "-";
    }


    public static String getAccoutInfo() {
        return Utils.getCacheString("UserName", "");
    }
    /**
     * Size of the player container rect as width x height, e.g. "1920x1080".
     */
    public static String getUISize() {
        Context context = DevicePlugin.i().getContext();
        Rect physicsSize = DeviceInfo.getPlayerContainerRect(context);
        return String.format("%sx%s", physicsSize.width(), physicsSize.height());
    }

    public static String getDisplaySize() {
        Point physicsSize = ScreenUtils.getDisplaySize(DevicePlugin.i().getContext());
        return String.format("%sx%s", physicsSize.x, physicsSize.y);
    }

    /**
     * Delegates to getDisplaySize, so both methods always give the same text.
     */
    public static String getScreenSize() {
        return getDisplaySize();
    }

    /**
     * Builds a comma-separated list of the display's HDR types, skipping any type outside the four
     * handled constants, then cuts off the last comma. Example: types {HDR10, HLG} give
     * "HDR10,HLG_HDR". Before Android N, with null capabilities, or with no recognized type, the
     * result is "UNKNOWN".
     */
    public static String getHdrSupports() {
        WindowManager windowManager = (WindowManager) DevicePlugin.i().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Hdr related content
            Display.HdrCapabilities hdrCapabilities = display.getHdrCapabilities();
            if (hdrCapabilities != null) {
                int[] types = hdrCapabilities.getSupportedHdrTypes();
                StringBuilder sb = new StringBuilder();
                for (int type : types) {
                    if (type == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) {
                        sb.append("DOLBY_VISION").append(",");
                    } else if (type == Display.HdrCapabilities.HDR_TYPE_HDR10) {
                        sb.append("HDR10").append(",");
                    } else if (type == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS) {
                        sb.append("HDR10_PLUS").append(",");
                    } else if (type == Display.HdrCapabilities.HDR_TYPE_HLG) {
                        sb.append("HLG_HDR").append(",");
                    }
                }
                if (sb.length() != 0) {
                    return sb.substring(0, sb.length() - 1);
                }
            }
        }
        return "UNKNOWN";
    }

    /**
     * Reports app memory as "used/max", where max is the VM heap limit. Used is the process PSS on
     * KitKat and later, and otherwise the heap the VM currently holds.
     */
    public static String getAppMemInfo() {
        long memMax,memUsed;
        memMax = Runtime.getRuntime().maxMemory();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            memUsed = getMemory();
        }else{
            memUsed = Runtime.getRuntime().totalMemory();
        }
        return Formatter.formatFileSize(DevicePlugin.i().getContext(),memUsed)+ "/" + Formatter.formatFileSize(DevicePlugin.i().getContext(),memMax);
    }

    /**
     * 获取 app 内存
     * API 19 以上
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static long getMemory() {
        // Debug.getPss reports kilobytes, so multiplying by 1024 gives the bytes Formatter
        // expects, e.g. 51200 KB becomes 52428800 bytes.
        return Debug.getPss() * 1024;
    }

    /**
     * 获得 WebView 版本
     */
    public static String getSystemWebViewVersion() {
        // Null when no WebView package can be determined, which is always the case before
        // Lollipop.
        PackageInfo webViewPackage = getCurrentWebViewPackage();
        if (webViewPackage == null)
            return null;
        return webViewPackage.versionName;
    }

    /**
     * 获得 WebView 版本内部信息
     */
    public static PackageInfo getCurrentWebViewPackage() {
        // Resolution order: null before Lollipop, then the public WebView API from Android O.
        // Otherwise it tries the package already loaded in this process, then the package the
        // system would load. An exception in the loaded-package lookup returns null without trying
        // the second source.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage();
        }
        PackageInfo loadedWebViewPackageInfo;
        try {
            loadedWebViewPackageInfo = getLoadedWebViewPackageInfo();
        } catch (Exception e) {
            return null;
        }
        if (loadedWebViewPackageInfo != null) {
            return loadedWebViewPackageInfo;
        }
        return getNotYetLoadedWebViewPackageInfo(DevicePlugin.i().getContext());
    }

    /**
     * Calls the hidden static WebViewFactory.getLoadedPackageInfo by reflection. A null result
     * makes the caller fall through to the not-yet-loaded lookup.
     */
    private static PackageInfo getLoadedWebViewPackageInfo() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> c = Class.forName("android.webkit.WebViewFactory");
        Method m = c.getMethod("getLoadedPackageInfo");
        return (PackageInfo) m.invoke(null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static PackageInfo getNotYetLoadedWebViewPackageInfo(Context context) {

        String webviewPackage;
        try {
            // Lollipop through Marshmallow expose the package name on WebViewFactory. Later
            // releases that reach here use WebViewUpdateService instead, and since O and above
            // return earlier, that means only Nougat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                Class<?> c = Class.forName("android.webkit.WebViewFactory");
                Method m = c.getMethod("getWebViewPackageName");
                webviewPackage = (String) m.invoke(null);
            } else {
                Class<?> webViewUpdateServiceClass = Class.forName("android.webkit.WebViewUpdateService");
                Method currentWebViewPackageMethod = webViewUpdateServiceClass.getMethod("getCurrentWebViewPackageName");
                webviewPackage = (String) currentWebViewPackageMethod.invoke(null);
            }
        } catch (Exception e) {
            return null;
        }
        if (webviewPackage == null)
            return null;
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 ask only for basic package data, which is enough for packageName and
            // versionName. An unknown package yields null.
            return pm.getPackageInfo(webviewPackage, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Integer division truncates: 1,572,864 bytes gives 1, and anything under 1,048,576 bytes
     * gives 0.
     */
    public static long formatB2MB(long size) {
        return size / 1024 / 1024;
    }



    /**
     * Version code from the plugin environment; needShowUserProtocol compares it against its
     * thresholds.
     */
    public static long getAppVersionCode() {
        return PluginEnvCompat.getAppVersionCode(DevicePlugin.i().getPluginEnv());
    }

    /**
     * Same reflective pattern as getAppVersion, calling isAppInOffLineMode. A missing class or
     * method, a failed call, or a null result (whose unboxing throws and is caught) all give
     * false.
     */
    public static boolean isAppInOffLineMode(){
        Context context = DevicePlugin.i().getContext();
        ClassLoader classLoader= context.getClassLoader();
        try {
            Class<?> aClass = classLoader.loadClass("com.britenia.sunday.version.AppVersion");
            Method appVersionMethod = aClass.getMethod("isAppInOffLineMode");
            if (appVersionMethod!=null){
                Object result = appVersionMethod.invoke(null);
                return (boolean) result;
            }

        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Reads daemonServiceEnabled the same reflective way, with false for every failure.
     */
    public static boolean isDaemonServiceEnabled() {
        Context context = DevicePlugin.i().getContext();
        ClassLoader classLoader = context.getClassLoader();
        try {
            Class<?> aClass = classLoader.loadClass("com.britenia.sunday.version.AppVersion");
            Method appVersionMethod = aClass.getMethod("daemonServiceEnabled");
            if (appVersionMethod != null) {
                Object result = appVersionMethod.invoke(null);
                return (boolean) result;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
