/*
 * Forwards a named event to the plugin found under the id "app_Logging". If either the plugin
 * manager or that plugin cannot be found, it returns and nothing is sent.
 */
package com.britenia.sunday.device;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class LogSender {
    public static void send(String func, JSONObject eventObj) {
        IManager pm = DevicePlugin.i().getPluginEnv().getPluginManager();
        if (pm == null) {
            return;
        }
        IPlugin logPlugin = pm.findPluginById("app_Logging");
        if (logPlugin == null) {
            return;
        }
        JSONObject args = new JSONObject();
        try {
            args.put("func", func);
            // The event is nested as its JSON text, so the receiver gets a string field rather
            // than a nested object.
            args.put("args", eventObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            logPlugin.invoke(null, null, args.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
