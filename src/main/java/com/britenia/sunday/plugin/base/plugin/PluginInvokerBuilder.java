package com.britenia.sunday.plugin.base.plugin;

import android.util.Pair;

import com.britenia.plugin.core.IPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds {"func": f, "args": {...}} call strings ("" on JSONException) and calls other plug-ins with them.
 */
public class PluginInvokerBuilder {

    public static String buildInvokeArgs(String func) {
        try {
            return new JSONObject().put("func", func).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @SafeVarargs
    public static String buildInvokeArgs(String func, Pair<String, Object>... args) {
        try {
            JSONObject jo = new JSONObject().put("func", func);
            if (args != null) {
                JSONObject argsObj = new JSONObject();
                for (Pair<String, Object> arg : args) {
                    argsObj.put(arg.first, arg.second);
                }
                jo.put("args", argsObj);
            }
            return jo.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Invokes func on the plug-in; false when the plug-in is null.
     */
    public static boolean buildInvokeArgs(IPlugin plugin, String func) {
        if (plugin == null) {
            return false;
        }
        plugin.invoke(null, null, buildInvokeArgs(func));
        return true;
    }
}
