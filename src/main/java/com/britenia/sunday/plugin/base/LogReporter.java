/*
 * reportErrorLogic builds a JSONObject of fixed fields plus caller extras and passes it to send
 * under the function name "errorLogicReport". send forwards to LogSender and turns any exception
 * into a warning log, so callers never see a failure.
 */
package com.britenia.sunday.plugin.base;

import com.britenia.sunday.device.LogSender;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends events to the host's "app_Logging" plug-in; dropped silently when it is missing or fails.
 */
public class LogReporter {

    public static void send(String func, JSONObject event) {
        try {
            LogSender.send(func, event);
        } catch (Exception e) {
            Log.w("LogReporter", "send error", e);
        }
    }

    /**
     * Sends {eventid:"errorlogic", errorcode, message, ...extra} as "errorLogicReport".
     */
    public static void reportErrorLogic(String code, String message, HashMap<String, Object> extra) {
        JSONObject event = new JSONObject();
        try {
            event.put("eventid", "errorlogic");
            event.put("errorcode", code);
            event.put("message", message);
            if (extra != null) {
                // Extras are put after the fixed keys, so an extra named "message" or "errorcode"
                // overwrites that field.
                for (Map.Entry<String, Object> entry : extra.entrySet()) {
                    event.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            Log.w("LogReporter", "build event error", e);
        }
        send("errorLogicReport", event);
    }
}
