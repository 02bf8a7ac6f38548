/*
 * Supplies the plugin's class loader, resources and assets to the plugin base activity. Classes
 * come from DevicePlugin's own loader, resources from the DevicePlugin instance, and assets from
 * this activity's getResources().
 */
package com.britenia.sunday.device.page;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.plugin.base.PluginBaseActivity;

public class BasePluginActivity extends PluginBaseActivity {
    @Override
    protected ClassLoader getPluginClassLoader() {
        return DevicePlugin.class.getClassLoader();
    }

    @Override
    protected Resources getPluginResources() {
        return DevicePlugin.i().getResources();
    }

    @Override
    protected AssetManager getPluginAssets() {
        return getResources().getAssets();
    }
}
