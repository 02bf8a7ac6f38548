/*
 * Derives a device identifier from three sources in turn: MAC addresses, then Android ID, then
 * build fields plus the app's first install time. Each result is hashed with EncryptUtils.md5. The
 * finished value is cached in a static field for later calls.
 */
package com.britenia.sunday.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.britenia.sunday.plugin.base.EncryptUtils;
import com.britenia.sunday.plugin.base.Log;

public class DeviceId {

    /**
     * The finally block fills this cache. A null or empty value makes the next call compute the id
     * again.
     */
    private static String deviceId = null;

    public static String get(Context cxt) {
        if (!TextUtils.isEmpty(deviceId)) return deviceId;
        String id = null;
        try {
            // 取 ethernet mac 地址
            String eth = Utils.getEthMac();
            // 取 wlan mac 地址
            String wlan = Utils.getWlanMac();
            // The MACs are used when at least one address is non-empty and differs from the fixed
            // value. Both strings are joined before hashing.
            if (!TextUtils.isEmpty(eth) && !TextUtils.equals("02-00-00-00-00-00", eth) ||
                    !TextUtils.isEmpty(wlan) && !TextUtils.equals("02-00-00-00-00-00", wlan)) {
                id = EncryptUtils.md5(eth + wlan);
            }
            if (!TextUtils.isEmpty(id)) {
                Log.i("DeviceId", "DeviceId from device mac is %s", id);
                return id;
            }

            id = Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(id)) {
                id = EncryptUtils.md5(id);
                Log.i("DeviceId", "DeviceId from AndroidId is %s", id);
                return id;
            }

            // 用app安装时间获取 device id
            PackageManager pm = cxt.getPackageManager();
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(cxt.getPackageName(), 0);
                long installTime = pkgInfo.firstInstallTime;
                id = EncryptUtils.md5(Build.BOARD +
                        Build.MANUFACTURER +
                        Build.MODEL +
                        Build.SERIAL +
                        installTime);
                if (!TextUtils.isEmpty(id)) {
                    Log.i("DeviceId", "DeviceId from app install time is %s", id);
                }
            } catch (Exception ignored) {}

            // When every source fails, an empty string is returned and the cache stays empty, so
            // the next call retries.
            if (!TextUtils.isEmpty(id)) return id;
        } finally {
            // This runs on each return, so the early returns above also fill the cache.
            deviceId = id;
        }
        return "";
    }

}
