package com.britenia.sunday.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.britenia.libs.downloader.DownloadCenter;
import com.britenia.libs.downloader.DownloadError;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.sunday.plugin.base.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 启动Activity状态码
 *
 */
@SuppressWarnings("unused")
public class ZlzpLaunch {
    /**
     * Class doc: launch() returns 0 on success or one of the ERROR_ codes below, and never throws
     * for bad config or a failed start.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "ZlzpLaunch";
    public static final int ERROR_CONFIG_EMPTY = 1000;
    public static final int ERROR_UNKNOWN_CONFIG = 1001;
    public static final int ERROR_UNKNOWN_START_MODE = 1002;
    public static final int ERROR_PARAMTERS_NOT_PRESENT = 1003;
    public static final int ERROR_LAUNCH_FAILED = 1004;

    /**
     * 启动Activity
     *
     * @return 启动结果
     */
    public static int launch(Context mContext, String config) {
        if (TextUtils.isEmpty(config)) {
            return ERROR_CONFIG_EMPTY;
        }
        JSONObject configObj;
        try {
            configObj = new JSONObject(config);
        } catch (JSONException e) {
            Log.e(TAG, "parse Config Exception. \n" + e.getMessage());
            return ERROR_UNKNOWN_CONFIG;
        }
        String startMode = configObj.optString("startMode");
        // startMode must match "action", "uri" or "packageName" exactly, case included; a missing
        // key reads as "" and falls through to ERROR_UNKNOWN_START_MODE.
        if ("action".equals(startMode)) {
            return actionStart(mContext, configObj);
        } else if ("uri".equals(startMode)) {
            return uriStart(mContext, configObj);
        } else if ("packageName".equals(startMode)) {
            return packageNameStart(mContext, configObj);
        } else {
            return ERROR_UNKNOWN_START_MODE;
        }
    }

    /**
     * 启动Uri Activity
     */
    private static int uriStart(Context mContext, JSONObject configObj) {
        String uriString = configObj.optString("uri");
        if (TextUtils.isEmpty(uriString)) {
            return ERROR_PARAMTERS_NOT_PRESENT;
        }

        // No action is set, so the data URI added by flatUri is what the intent carries.
        Intent intent = new Intent();
        flatUri(configObj, intent);
        flatFlags(configObj, intent);
        flatCategory(configObj, intent);
        flatArgs(configObj, intent);
        try {
            // Exceptions such as ActivityNotFoundException, or starting from a non-Activity
            // context without a new-task flag, end up here as ERROR_LAUNCH_FAILED.
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "uriStart failed: \n" + e.getMessage());
            return ERROR_LAUNCH_FAILED;
        }
        return 0;
    }

    /**
     * 启动Action Activity
     */
    private static int actionStart(Context mContext, JSONObject configObj) {
        String actionString = configObj.optString("action");
        if (TextUtils.isEmpty(actionString)) {
            return ERROR_PARAMTERS_NOT_PRESENT;
        }

        Intent intent = new Intent(actionString);
        flatUri(configObj, intent);
        flatFlags(configObj, intent);
        flatCategory(configObj, intent);
        flatArgs(configObj, intent);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "actionStart failed: \n" + e.getMessage());
            return ERROR_LAUNCH_FAILED;
        }
        return 0;
    }

    /**
     * 启动指定包名的Activity
     */
    private static int packageNameStart(Context mContext, JSONObject configObj) {
        String packageName = configObj.optString("package");
        if (TextUtils.isEmpty(packageName)) {
            return ERROR_PARAMTERS_NOT_PRESENT;
        }
        Intent intent = new Intent();
        // Restricts resolution to this package; a componentName below pins the exact activity
        // class within it.
        intent.setPackage(packageName);
        flatComponent(configObj, packageName, intent);
        flatUri(configObj, intent);
        flatFlags(configObj, intent);
        flatCategory(configObj, intent);
        flatArgs(configObj, intent);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "packageNameStart failed: \n" + e.getMessage());
            return ERROR_LAUNCH_FAILED;
        }
        return 0;
    }

    /**
     * 解析ComponentName
     */
    private static void flatComponent(JSONObject configObj, String packageName, Intent intent) {
        String componentName = configObj.optString("componentName");
        if (!TextUtils.isEmpty(componentName)) {
            intent.setComponent(new ComponentName(packageName, componentName));
        }
    }

    /**
     * 解析Args
     */
    private static void flatArgs(JSONObject configObj, Intent intent) {
        JSONObject args = configObj.optJSONObject("args");
        if (args != null) {
            JSONArray names = args.names();
            if (names != null) {
                int length = names.length();
                for (int i = 0; i < length; i++) {
                    String key = names.optString(i);
                    // Only int, long, double, float, boolean and string values become extras;
                    // nested objects, arrays and JSON null are dropped silently.
                    Object value = args.opt(key);
                    if (value != null) {
                        if (value instanceof Integer) {
                            intent.putExtra(key, ((Integer) value).intValue());
                        } else if (value instanceof Long) {
                            intent.putExtra(key, ((Long) value).longValue());
                        } else if (value instanceof Double) {
                            intent.putExtra(key, ((Double) value).doubleValue());
                        } else if (value instanceof Float) {
                            intent.putExtra(key, ((Float) value).floatValue());
                        } else if (value instanceof Boolean) {
                            intent.putExtra(key, ((Boolean) value).booleanValue());
                        } else if (value instanceof String) {
                            intent.putExtra(key, (String) value);
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析Category
     */
    private static void flatCategory(JSONObject configObj, Intent intent) {
        JSONArray category = configObj.optJSONArray("category");
        if (category != null) {
            int length = category.length();
            for (int i = 0; i < length; i++) {
                String ctg = category.optString(i);
                // Empty entries are skipped; non-string entries are added as their string form.
                if (!TextUtils.isEmpty(ctg)) {
                    intent.addCategory(ctg);
                }
            }
        }
    }

    /**
     * 解析Flag
     */
    private static void flatFlags(JSONObject configObj, Intent intent) {
        JSONArray flags = configObj.optJSONArray("flags");
        if (flags != null) {
            int length = flags.length();
            for (int i = 0; i < length; i++) {
                String flag = flags.optString(i);
                if (!TextUtils.isEmpty(flag)) {
                    int flagInt;
                    try {
                        // Integer.decode accepts decimal, "0x"/"#" hex and leading-0 octal, so
                        // "0x10000000" and "268435456" add the same flag.
                        flagInt = Integer.decode(flag);

                        // Zero and negative results are skipped. A hex value above 0x7FFFFFFF does
                        // not fit an int and throws instead.
                        if (flagInt > 0) {
                            intent.addFlags(flagInt);
                        }
                    } catch (NumberFormatException e) {
                        // A bad entry is only logged; the other flags are still applied.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 解析Uri and Type
     */
    private static void flatUri(JSONObject configObj, Intent intent) {
        String type = configObj.optString("type");
        String uriString = configObj.optString("uri");

        Uri uri = null;
        if (!TextUtils.isEmpty(uriString)) {
            uri = Uri.parse(uriString);
        }
        // Sets data and type together, each null when absent or empty (a "" type matches no filter).
        intent.setDataAndType(uri, TextUtils.isEmpty(type) ? null : type);
    }

    /**
     * Whether the package is installed.
     */
    public static boolean checkAppInstalled(Context mContext, String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Downloads the apk of config {"package","url"} into the storage dir, then asks the host to
     * install it; callback (may be null) gets the result. Returns 0 or an ERROR_ code.
     */
    public static int installByConfig(Context mContext, String config, final InstallCallback callback) {
        if (TextUtils.isEmpty(config)) {
            return ERROR_CONFIG_EMPTY;
        }
        JSONObject configObj;
        try {
            configObj = new JSONObject(config);
        } catch (JSONException e) {
            return ERROR_UNKNOWN_CONFIG;
        }
        String packageName = configObj.optString("package");
        String url = configObj.optString("url");
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(url)) {
            return ERROR_PARAMTERS_NOT_PRESENT;
        }
        final File apkFile = new File(StorageUtils.getStorageDir(mContext), packageName + ".apk");
        // A file left from an earlier download would count as done at once.
        apkFile.delete();
        DownloadCenter.i().addItem(DownloadItem.builder()
                .tag(packageName)
                .url(url)
                .dest(apkFile.getAbsolutePath())
                .listener(new DownloadItem.DownloadListener() {
                    @Override
                    public void onStart(DownloadItem downloadItem) {
                    }

                    @Override
                    public void onFinished(DownloadItem downloadItem) {
                        JSONObject args = new JSONObject();
                        JSONObject func = new JSONObject();
                        try {
                            args.put("apkFile", apkFile.getAbsolutePath());
                            func.put("func", "installApp");
                            func.put("args", args);
                        } catch (JSONException ignore) {
                        }
                        String result = DevicePlugin.i().getHostPlugin().invoke(null, null, func.toString());
                        Log.i(TAG, "installApp " + apkFile + ": " + result);
                        if (callback != null) {
                            callback.onResult("SUCCESS".equalsIgnoreCase(result));
                        }
                    }

                    @Override
                    public void onError(DownloadItem downloadItem, DownloadError error) {
                        Log.e(TAG, "download " + downloadItem.getUrl() + " failed: " + error);
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onProgress(DownloadItem downloadItem, float progress) {
                    }
                })
                .build());
        return 0;
    }

    public interface InstallCallback {
        void onResult(boolean installed);
    }
}
