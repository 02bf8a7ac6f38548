/*
 * Answers named lookups for device, login and runtime facts, always as strings. getInfo reads
 * "key" from its argument and dispatches to network, identity, memory, uptime, cache and
 * server-time helpers; null results, a missing argument and unknown keys all become "". Login
 * fields come from the cache only while DevicePlugin reports a logged-in user. formatTime turns
 * millisecond durations into day, hour, minute and second text.
 */
package com.britenia.sunday.device.info;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.sunday.device.DeviceId;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.NtpTimeHandler;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.stats.StatsCollector;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.StorageUtils;
import com.britenia.sunday.plugin.base.SystemUtils;

import java.util.UUID;

import org.json.JSONObject;

public class Infos {
    /**
     * Made once when the class loads: a random UUID with its dashes removed, giving 32 hex
     * characters that stay the same for every later call.
     */
    private static final String sessionId = UUID.randomUUID().toString().replace("-", "");

    public static String getInfo(JSONObject innerArgs) {
        if (innerArgs == null) {
            return "";
        }

        String key = innerArgs.optString("key");
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        Context context = DevicePlugin.i().getContext();
        // Keys are matched exactly, including case; any unmatched key falls through to the empty
        // result after the switch.
        switch (key) {
            case "ip": {
                String ip = Utils.getLocalIp();
                return ip != null ? ip : "";
            }
            case "eth_mac": {
                String ethMac = Utils.getEthMac();
                return ethMac != null ? ethMac : "";
            }
            case "wlan_mac": {
                String wlanMac = Utils.getWlanMac();
                return wlanMac != null ? wlanMac : "";
            }
            case "hardwareId": {
                String hardwareId = DeviceId.get(context);
                return hardwareId != null ? hardwareId : "";
            }
            case "sessionId":
                return sessionId;
            case "userId":
                return getUserId();
            case "enterpriseId":
                return getEnterpriseId();
            case "enterpriseName":
                return getEnterpriseName();
            case "userName":
                return getUserName();
            case "userNick":
                return getUserNick();
            case "token":
                return getToken();
            case "engineVersion": {
                String engineVersion = Info.getEngine();
                return engineVersion != null ? engineVersion : "";
            }
            case "memoryInfo": {
                String memInfo = Info.getMemInfo();
                return memInfo != null ? memInfo : "";
            }
            case "storageInfo": {
                String storageInfo = Info.getStorageInfo(StorageUtils.getStorageDir(context));
                return storageInfo != null ? storageInfo : "";
            }
            case "deviceUptime": {
                // elapsedRealtime counts time since boot including deep sleep, so this is
                // wall-clock uptime.
                String deviceUptime = formatTime(SystemClock.elapsedRealtime());
                return deviceUptime != null ? deviceUptime : "";
            }
            case "appUptime": {
                // formatTime returns "" rather than null for spans under one second, so these
                // cases then give "".
                String appUptime = formatTime(StatsCollector.appUptime());
                return appUptime != null ? appUptime : "";
            }
            case "lowQualityVideo": {
                boolean cacheBoolean = CacheHelper.getCacheBoolean(context, "app.features.lowqualityvideo", false);
                return String.valueOf(cacheBoolean);
            }
            case "rotatedegree": {
                int rotateDegree = CacheHelper.getCacheInt(context, "rotatedegree", 0);
                return String.valueOf(rotateDegree);
            }
            case "getServerTime":
                // The NTP-based time is returned as a decimal string.
                return String.valueOf(NtpTimeHandler.I.getTime());
            case "deviceVendor":
                return getDeviceVendorInfo(context);
        }
        return "";
    }

    /**
     * Returns "" unless AppInfo.isPxtxVersion holds; the vendor manufacturer property is checked
     * before Build.MODEL, and the first value that starts with the fixed prefix is returned.
     */
    public static String getDeviceVendorInfo(Context context) {
        // 判断是否是特定厂商设备
        if (AppInfo.isPxtxVersion(context)) {
            String vendorManufacturer = SystemUtils.getPropString("ro.product.vendor.manufacturer", "");
            if (!TextUtils.isEmpty(vendorManufacturer) && vendorManufacturer.startsWith("fengling")) {
                return vendorManufacturer;
            }
            String model = Build.MODEL;
            if (!TextUtils.isEmpty(model) && model.startsWith("fengling")) {
                return model;
            }
        }
        return "";
    }


    // 企业号
    public static String getEnterpriseName() {
        return getLoginInfoByKey("EnterpriseName");
    }

    // 获取平台的enterpriseId

    public static String getEnterpriseId() {
        return getLoginInfoByKey("EnterpriseId");
    }

    public static String getUserId() {
        return getLoginInfoByKey("UserId");
    }

    public static String getUserName() {
        return getLoginInfoByKey("UserName");
    }

    public static String getToken() {
        return getLoginInfoByKey("token");
    }

    public static String getUserNick() {
        return getLoginInfoByKey("UserNick");
    }

    // 用户登录信息RSA公钥
    public static String getPublicKey() {
        // Unlike the login getters, this is not gated on login and defaults to null.
        return Utils.getCacheString("RSAPublicKey", null);
    }

    private static String getLoginInfoByKey(String key) {
        // When no user is logged in, "" is returned without reading the cache, even if stale
        // values are stored there.
        if (!DevicePlugin.i().userLogined.get()) return "";
        return Utils.getCacheString(key, "");
    }

    /**
     * Emits only non-zero units and drops leftover milliseconds; 90061000 ms splits into 86400000
     * + 3600000 + 60000 + 1000 and gives "1天1小时1分1秒", and any span under one second gives "".
     */
    private static String formatTime(long millis) {
        StringBuilder strBuilder = new StringBuilder();

        long day = 24 * 60 * 60 * 1000;
        if ((millis / day) > 0) {
            strBuilder.append(millis / day);
            strBuilder.append("天");
        }

        millis = (millis % day);
        long hour = 60 * 60 * 1000;
        if ((millis / hour) > 0) {
            strBuilder.append(millis / hour);
            strBuilder.append("小时");
        }

        millis = (millis % hour);
        long minute = 60 * 1000;
        if ((millis / minute) > 0) {
            strBuilder.append(millis / minute);
            strBuilder.append("分");
        }

        millis = (millis % minute);
        long second = 1000;
        if ((millis / second) > 0) {
            strBuilder.append(millis / second);
            strBuilder.append("秒");
        }
        return strBuilder.toString();
    }
}
