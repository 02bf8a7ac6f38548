/*
 * Finds out once, by reflection on a vendor build class, whether the system reports the Harmony
 * brand, and caches the answer in an atomic reference. A Version holding the platform version
 * property means Harmony, and the NULL Version marks every other case, including any reflection
 * failure. getSystemName and getApiVersion both go through isHarmonyOs, so detection runs lazily
 * on first use.
 */
package com.britenia.sunday.device;

import android.text.TextUtils;

import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Numbers;

import java.util.concurrent.atomic.AtomicReference;

public class HarmonyHelper {

    private static AtomicReference<Version> harmonyOsRef = new AtomicReference<>();
    private static Version NULL = new Version("");


    public static boolean isHarmonyOs() {
        if (harmonyOsRef.get() == null) {
            parseHarmonyOSInfo();
        }
        // NULL holds an empty string, so its own isHarmonyOs would return true; this identity
        // check keeps it from counting as Harmony.
        if (harmonyOsRef.get() == NULL) {
            return false;
        }
        return harmonyOsRef.get().isHarmonyOs();
    }

    public static String getSystemName() {
        if (!isHarmonyOs()) {
            return null;
        }
        return harmonyOsRef.get().getSystemVersion();
    }

    private static void parseHarmonyOSInfo() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            if (osBrand != null && "Harmony".equalsIgnoreCase(osBrand.toString())) {
                String systemVersion = DeviceInfo.getPropString("hw_sc.build.platform.version", null);
                // If the version property is missing, this Version holds null, so isHarmonyOs
                // reports false even though the brand matched.
                Version version = new Version(systemVersion);
                harmonyOsRef.set(version);
            } else {
                harmonyOsRef.set(NULL);
            }
        } catch (Throwable e) {
            harmonyOsRef.set(NULL);
        }
    }


    /**
     * Returns 0 when the system is not Harmony and the API level property when it is positive;
     * otherwise it maps the version name, so 2.0.0 gives 3, and it returns -1 when neither source
     * is known.
     */
    public static int getApiVersion() {
        if (isHarmonyOs()){
            int apiVersion = Numbers.parseInt(DeviceInfo.getPropString("hw_sc.build.os.apiversion", "-1"), -1);
            if (apiVersion > 0){
                return apiVersion;
            }
            String systemName = getSystemName();
            if (TextUtils.isEmpty(systemName)){
                return -1;
            }
            switch (systemName){
                case "1.0":
                    return 1;
                case "1.1":
                    return 2;
                case "2.0.0":
                    return 3;
                case "2.1.0":
                    return 4;
                case "2.1.1":
                    return 5;
                default:
                    return -1;
            }
        }
        return 0;
    }

    private static class Version {
        private String systemVersion;

        /**
         * Only String values are kept; any other object, including null, leaves systemVersion
         * null.
         */
        public Version(Object systemVersion) {
            if (systemVersion instanceof String) {
                this.systemVersion = (String) systemVersion;
            } else {
                this.systemVersion = null;
            }
        }

        public boolean isHarmonyOs() {
            return this.systemVersion != null;
        }

        public String getSystemVersion() {
            return this.systemVersion;
        }
    }
}
