/*
 * Applies a rotation degree read from a JSON payload by storing it in the plugin cache under
 * "rotatedegree" and then calling Utils.killAndRestart. RotateDegreeListDialog reads and writes
 * the same key.
 */
package com.britenia.sunday.device.rotate;

import android.content.Context;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.Log;

import org.json.JSONObject;

public class PlayerRotateUtil {

    private final static String TAG = "PlayerRotateUtil";

    public static final String CACHE_KEY_ROTATE_DEGREE = "rotatedegree";
    public static final String KEY_DEGREE = "degree";

    /**
     * Returns "SUCCESS" when the requested degree matches the cached one or is 0, 90, 180 or 270.
     * Anything else returns "ERROR".
     */
    public static String syncPlayerRotate(JSONObject json) {
        Log.i(TAG, "syncPlayerRotate: " + json);
        if (json == null) {
            return "ERROR";
        }

        // A missing or non-numeric "degree" falls back to 0, so an empty object with nothing
        // cached returns SUCCESS without a restart.
        final int degree = json.optInt(KEY_DEGREE, 0);

        Context context = DevicePlugin.i().getContext();
        // An empty cache reads as 0, so a request for 0 on a fresh install changes nothing.
        int oldDegree = CacheHelper.getCacheInt(context, CACHE_KEY_ROTATE_DEGREE, 0);
        if (oldDegree == degree) { //相同就不执行了
            return "SUCCESS";
        }

        switch (degree) {
            case 0:
            case 90:    //右向
            case 180:   //反转
            case 270:   //左向
                // The degree is written before the restart call, so the new value is already
                // stored when the process goes down.
                CacheHelper.putCacheInt(context, CACHE_KEY_ROTATE_DEGREE, degree);
                Utils.killAndRestart();
                return "SUCCESS";

            // For example, 45 or -90 ends up here, and the cache is left as it was.
            default:
                return "ERROR";
        }
    }
}
