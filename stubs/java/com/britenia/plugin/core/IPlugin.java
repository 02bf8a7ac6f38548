// Stand-in for the host API com.britenia.plugin.core (not served by any registry): only the members the plug-in uses.
package com.britenia.plugin.core;

public interface IPlugin {
    String id();

    String name();

    String version();

    int type();

    void onPluginClassLoad(String pluginId, IPluginEnv env);

    void onPluginDestroy();

    String addRef(IPluginCallback callback);

    void releaseRef(String refId);

    String runInstance(String classAttrsJson, String instanceAttrsJson, IPluginCallback callback, String refId);

    void destroyInstance(String instanceId);

    String invoke(String refId, String instanceId, String argvJson);
}
