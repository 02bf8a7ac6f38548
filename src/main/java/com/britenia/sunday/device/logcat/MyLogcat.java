/*
 * Turns a JSON object with "level" and "msg" fields into a log call. log() takes the level as a
 * name and writes to the plugin's Log under the tag WEB_CONSOLE. androidLog() takes the numeric
 * android.util.Log level and queues the message for the log file through FileLogcat.
 */
package com.britenia.sunday.device.logcat;

import com.britenia.sunday.plugin.base.Log;

import org.json.JSONObject;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

public class MyLogcat {
    /**
     * Returns "ERROR" only for a null config; any other input returns "SUCCESS", even with an
     * unknown level.
     */
    public static String log(JSONObject config) {
        if (config == null) {
            return "ERROR";
        }
        // A missing level yields an empty string, which falls to the default case and logs at
        // info.
        String level = config.optString("level");
        String msg = config.optString("msg");
        switch (level) {
            case "VERBOSE":
                Log.v("WEB_CONSOLE", msg);
                break;
            case "DEBUG":
                Log.d("WEB_CONSOLE", msg);
                break;
            case "INFO":
                Log.i("WEB_CONSOLE", msg);
                break;
            case "WARN":
                Log.w("WEB_CONSOLE", msg);
                break;
            case "ERROR":
                Log.e("WEB_CONSOLE", msg);
                break;
            default:
                Log.i("WEB_CONSOLE", msg);
                break;
        }
        return "SUCCESS";
    }

    /**
     * Returns null on every path, including a null config.
     */
    public static String androidLog(JSONObject config) {
        if (config == null) {
            return null;
        }
        // optInt gives 0 for a missing or non-numeric level, which matches no case and is queued
        // as INFO.
        int level = config.optInt("level");
        String msg = config.optString("msg");
        // levels follow android.util.Log: 2 verbose, 3 debug, 4 info, 5 warn, 6 error
        switch (level) {
            case VERBOSE:
                FileLogcat.log(VERBOSE, msg);
                break;
            case DEBUG:
                FileLogcat.log(DEBUG, msg);
                break;
            case INFO:
                FileLogcat.log(INFO, msg);
                break;
            case WARN:
                FileLogcat.log(WARN, msg);
                break;
            case ERROR:
                FileLogcat.log(ERROR, msg);
                break;
            default:
                FileLogcat.log(INFO, msg);
                break;
        }
        return null;
    }
}
