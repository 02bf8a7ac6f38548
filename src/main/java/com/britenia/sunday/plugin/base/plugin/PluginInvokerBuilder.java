package com.britenia.sunday.plugin.base.plugin;

import android.util.Pair;

import com.britenia.plugin.core.IPlugin;
import com.britenia.sunday.device.InvokeArgsBuilder;

/**
 * Builds {"func": f, "args": {...}} call strings (those of {@link InvokeArgsBuilder}) and calls other plug-ins with them.
 */
public class PluginInvokerBuilder {

    public static String buildInvokeArgs(String func) {
        return InvokeArgsBuilder.buildInvokeArgs(func);
    }

    @SafeVarargs
    public static String buildInvokeArgs(String func, Pair<String, Object>... args) {
        return InvokeArgsBuilder.buildInvokeArgs(func, args);
    }

    /**
     * Invokes func on the plug-in; false when the plug-in is null.
     */
    public static boolean invoke(IPlugin plugin, String func) {
        if (plugin == null) {
            return false;
        }
        plugin.invoke(null, null, buildInvokeArgs(func));
        return true;
    }
}
