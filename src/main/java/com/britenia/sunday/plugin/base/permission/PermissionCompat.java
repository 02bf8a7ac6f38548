/*
 * requestPermissions keeps only ungranted permissions, records them in the "permission_asked"
 * preferences and asks the Activity. The Activity must forward its onRequestPermissionsResult
 * here, and the callback then receives either a grant or the denied list. needShowSettingGrantPage
 * reads the same record to tell a first-time request apart from a permanent denial.
 */
package com.britenia.sunday.plugin.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests on an Activity; the Activity forwards onRequestPermissionsResult here.
 */
public class PermissionCompat {
    /**
     * A fixed code lets onRequestPermissionsResult pick out its own results among other requests
     * of the same Activity.
     */
    private static final int REQUEST_CODE = 0x5043;

    private final Activity activity;
    private final OnRequestPermissionsResultCallback callback;

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsGranted();

        void onRequestPermissionsDenied(String[] denyPermissions);
    }

    public PermissionCompat(Activity activity, OnRequestPermissionsResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * True only for a permission asked before, still denied, with no rationale to show (denied for good).
     */
    public boolean needShowSettingGrantPage(String permission) {
        // Below API 23 this is always false. The rationale flag is also false before the first
        // request, so the stored "asked" flag is what separates "never asked" from "denied for
        // good".
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && asked().getBoolean(permission, false)
                && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                && !activity.shouldShowRequestPermissionRationale(permission);
    }

    public void requestPermissions(String... permissions) {
        List<String> missing = new ArrayList<>();
        // Below API 23 nothing is added, so the callback reports a grant at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onRequestPermissionsGranted();
            return;
        }
        // The flags are written before the system dialog opens, so a later
        // needShowSettingGrantPage sees them. apply writes asynchronously.
        SharedPreferences.Editor editor = asked().edit();
        for (String permission : missing) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Results of other requests are ignored; an empty (cancelled) result counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // For permissions [CAMERA, RECORD_AUDIO] with grantResults [GRANTED], index 1 has no
            // result, so RECORD_AUDIO is reported denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // Empty grantResults marks every permission denied. If permissions is empty too, the
        // denied callback still fires, with an empty array.
        if (denied.isEmpty() && grantResults.length > 0) {
            callback.onRequestPermissionsGranted();
        } else {
            callback.onRequestPermissionsDenied(denied.toArray(new String[0]));
        }
    }

    /**
     * One file for the whole application, keyed by permission name and shared by every instance;
     * the shown code only sets entries and never clears them.
     */
    private SharedPreferences asked() {
        return activity.getApplicationContext().getSharedPreferences("permission_asked", Context.MODE_PRIVATE);
    }
}
