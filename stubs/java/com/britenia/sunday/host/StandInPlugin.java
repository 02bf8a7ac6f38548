// Stand-in for the host's other plug-ins (not served by any registry): records each call and answers from its state.
package com.britenia.sunday.host;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginCallback;
import com.britenia.plugin.core.IPluginEnv;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/** A plug-in of the stand-in host: records every invoke, answers "SUCCESS" to the funcs it knows, null otherwise. */
public class StandInPlugin implements IPlugin {
    private final String id;
    private final List<String> funcs;

    public StandInPlugin(String id, String... funcs) {
        this.id = id;
        this.funcs = Arrays.asList(funcs);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String name() {
        return id;
    }

    @Override
    public String version() {
        return "1.0";
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public void onPluginClassLoad(String pluginId, IPluginEnv env) {
    }

    @Override
    public void onPluginDestroy() {
    }

    @Override
    public String addRef(IPluginCallback callback) {
        return null;
    }

    @Override
    public void releaseRef(String refId) {
    }

    @Override
    public String runInstance(String classAttrsJson, String instanceAttrsJson, IPluginCallback callback, String refId) {
        return null;
    }

    @Override
    public void destroyInstance(String instanceId) {
    }

    @Override
    public String invoke(String refId, String instanceId, String argvJson) {
        HostEnv.record(id, argvJson);
        try {
            JSONObject argv = new JSONObject(argvJson);
            return answer(argv.optString("func"), argv.optJSONObject("args"));
        } catch (JSONException e) {
            return null;
        }
    }

    protected String answer(String func, JSONObject args) {
        return funcs.contains(func) ? "SUCCESS" : null;
    }
}
