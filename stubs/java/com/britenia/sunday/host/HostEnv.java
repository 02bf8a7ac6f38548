// Stand-in for the host app's plug-in environment (not served by any registry): context, host app, manager, proxy.
package com.britenia.sunday.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.device.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in host: the device's application context seen as package com.britenia.sunday, the host app, the
 * manager with the other plug-ins' stand-ins; every call the host gets is recorded in {@link #CALLS}.
 */
public class HostEnv implements IPluginEnv {
    public static final String PACKAGE = "com.britenia.sunday";
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
    static HostEnv current;

    public final Context hostContext;
    public final HostApp hostApp;
    public final HostManager manager = new HostManager();
    private final Map<String, Resources> pluginResources = new HashMap<>();

    /** Call on the main thread; {@code app} is the device's application. */
    public HostEnv(Context app) {
        hostContext = new ContextThemeWrapper(app, R.style.DevicePluginTheme) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        hostApp = new HostApp(hostContext);
        manager.add(new RemoteCtrlPlugin());
        manager.add(new StandInPlugin("app_Logging", "ueReport", "errorLogicReport"));
        manager.add(new StandInPlugin("starcor_softterminal_appinstall", "startMainPage", "autoCheckUpdate"));
        manager.add(new StandInPlugin("zlzp-speedtest", "startMainPage"));
        IntentFilter filter = new IntentFilter(PACKAGE + ".FORCE_FRONT");
        filter.addAction(PACKAGE + ".FORCE_BACKGROUND");
        hostContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                record("hostApp", "broadcast " + intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        current = this;
    }

    public static void record(String who, String what) {
        CALLS.add(who + ": " + what);
    }

    /** Loads a plug-in; its compiled resources are the device application's (Robolectric's resource table). */
    public void load(IPlugin plugin) {
        manager.add(plugin);
        pluginResources.put(plugin.id(), hostContext.getApplicationContext().getResources());
        plugin.onPluginClassLoad(plugin.id(), this);
    }

    @Override
    public Context getHostContext() {
        return hostContext;
    }

    @Override
    public IPlugin getPluginHostApp() {
        return hostApp;
    }

    @Override
    public IManager getPluginManager() {
        return manager;
    }

    @Override
    public Resources getPluginResource(String pluginId) {
        return pluginResources.get(pluginId);
    }

    @Override
    public Class getProxyActivityClass(String activityName) {
        return ProxyActivity.class;
    }
}
