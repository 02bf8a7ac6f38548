// Stand-in for the host API com.britenia.plugin.core (not served by any registry): only the members the plug-in uses.
package com.britenia.plugin.core;

public interface IManager extends IPlugin {
    IPlugin findPluginById(String id);
}
