/*
 * Serializes a call as a JSON object with the action under "func" and its arguments under "args",
 * returning the JSON string or an empty string if building fails.
 */
package com.britenia.sunday.device;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public class InvokeArgsBuilder {
    /**
     * Single-action form that takes no argument pairs.
     */
    public static String buildInvokeArgs(String action) {
        JSONObject jo = new JSONObject();

        try {
            jo.put("func", action);
            jo.put("args", null);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return jo.toString();
    }

    public static String buildInvokeArgs(String action, Pair<String, Object>... args) {
        JSONObject jo = new JSONObject();

        try {
            jo.put("func", action);
            if (args == null) {
                jo.put("args", null);
            } else {
                // Each pair becomes one key of the nested args object, and a repeated key keeps
                // the later value.
                JSONObject argsObj = new JSONObject();
                jo.put("args", argsObj);
                for (int i = 0; i < args.length; i++) {
                    Pair<String, Object> arg = args[i];
                    argsObj.put(arg.first, arg.second);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return jo.toString();
    }
}
