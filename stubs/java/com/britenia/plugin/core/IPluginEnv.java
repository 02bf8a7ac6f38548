// Stand-in for the host API com.britenia.plugin.core (not served by any registry): only the members the plug-in uses.
package com.britenia.plugin.core;

import android.content.Context;
import android.content.res.Resources;

public interface IPluginEnv {
    Context getHostContext();

    IPlugin getPluginHostApp();

    IManager getPluginManager();

    Resources getPluginResource(String pluginId);

    Class getProxyActivityClass(String activityName);
}
