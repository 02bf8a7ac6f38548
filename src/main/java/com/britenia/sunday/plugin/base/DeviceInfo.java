/*
 * Reads facts about the device: orientation from display metrics, the player rect from the display
 * size and the cached rotation, whether this app is the home app, density, and vendor checks. The
 * vendor checks match lowercase substrings of Build.MANUFACTURER, Build.BRAND, Build.MODEL or
 * Build.HARDWARE, so they depend on how the device names itself.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

import com.britenia.sunday.device.Utils;

/**
 * Screen, launcher and vendor facts of this device.
 */
public class DeviceInfo {

    public static boolean isVerticalScreen() {
        // System resources describe the whole display, not this app's configuration.
        return isVertical(Resources.getSystem().getDisplayMetrics());
    }

    public static boolean isVerticalScreen(Context context) {
        return isVertical(context.getResources().getDisplayMetrics());
    }

    private static boolean isVertical(DisplayMetrics dm) {
        // A square screen counts as not vertical.
        return dm.heightPixels > dm.widthPixels;
    }

    /**
     * The display size in px, width and height swapped while the player is rotated by 90 or 270; never empty.
     */
    public static Rect getPlayerContainerRect(Context context) {
        Point size = ScreenUtils.getDisplaySize(context);
        // Clamping to 1 keeps the rect from being zero-sized.
        int w = Math.max(size.x, 1);
        int h = Math.max(size.y, 1);
        int degree = getRotateDegree(context);
        // For example, a 1920×1080 display with rotatedegree 90 gives Rect(0, 0, 1080, 1920).
        return degree == 90 || degree == 270 ? new Rect(0, 0, h, w) : new Rect(0, 0, w, h);
    }

    public static int getRotateDegree(Context context) {
        // Whatever value is stored under rotatedegree, 0 by default. Only 90 and 270 swap the
        // rect.
        return CacheHelper.getCacheInt(context, "rotatedegree", 0);
    }

    /**
     * True when the context's package is the default HOME app.
     */
    public static boolean isLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves the home activity the system would launch.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    public static int getDeviceDensityDpi() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    public static float getDeviceDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static String getPropString(String key, String def) {
        return SystemUtils.getPropString(key, def);
    }

    public static boolean isXiaomiDevice() {
        return Utils.isXiaomiDevice();
    }

    public static boolean isRedmiDevice() {
        return vendor("redmi");
    }

    public static boolean isHuaweiDevice() {
        return vendor("huawei");
    }

    public static boolean isTclDevice() {
        return vendor("tcl");
    }

    /**
     * TCL hotel (business) TV.
     */
    public static boolean isTclBussDevice() {
        return isTclDevice() && has(Build.MODEL, "hotel");
    }

    public static boolean isAOC_HisiVDevice() {
        return vendor("aoc") && has(Build.HARDWARE, "bigfish");
    }

    public static boolean isAOC_H86Device() {
        return vendor("aoc") && (has(Build.MODEL, "h86") || has(Build.HARDWARE, "h86"));
    }

    public static boolean isAOC_H55Device() {
        return vendor("aoc") && (has(Build.MODEL, "h55") || has(Build.HARDWARE, "h55"));
    }

    public static boolean isAOC_MT9632Device() {
        return vendor("aoc") && has(Build.HARDWARE, "9632");
    }

    public static boolean isMaxhubDevice() {
        return vendor("maxhub");
    }

    private static boolean vendor(String name) {
        // Matches if either the manufacturer or the brand contains the name.
        return has(Build.MANUFACTURER, name) || has(Build.BRAND, name);
    }

    private static boolean has(String value, String part) {
        // Only the value is lowercased, so part must already be lowercase to match.
        return value != null && value.toLowerCase().contains(part);
    }
}
