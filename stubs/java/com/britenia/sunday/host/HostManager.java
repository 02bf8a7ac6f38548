// Stand-in for the host's plug-in manager (not served by any registry): finds plug-ins by id, answers the index URL.
package com.britenia.sunday.host;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.sunday.helper.IndexUrlHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The plug-in manager: holds the loaded plug-ins; funcs indexUrl and startPluginList. */
public class HostManager extends StandInPlugin implements IManager {
    private final Map<String, IPlugin> plugins = new HashMap<>();

    public HostManager() {
        super("manager", "startPluginList");
    }

    public void add(IPlugin plugin) {
        plugins.put(plugin.id(), plugin);
    }

    @Override
    public IPlugin findPluginById(String id) {
        return plugins.get(id);
    }

    @Override
    protected String answer(String func, JSONObject args) {
        return "indexUrl".equals(func) ? IndexUrlHelper.getIndexUrl() : super.answer(func, args);
    }
}
