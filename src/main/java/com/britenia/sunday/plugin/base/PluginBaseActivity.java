package com.britenia.sunday.plugin.base;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Plug-in screen run inside the host's proxy Activity ({@link #that}); never attached itself, so
 * window, views and lifecycle go through the proxy and resources through the plug-in.
 */
public abstract class PluginBaseActivity extends Activity {
    protected Activity that;

    protected abstract ClassLoader getPluginClassLoader();

    protected abstract Resources getPluginResources();

    protected abstract AssetManager getPluginAssets();

    /**
     * Called by the proxy Activity with itself before onCreate.
     */
    public void setProxy(Activity proxyActivity) {
        that = proxyActivity;
    }

    public Activity getSelf() {
        return that;
    }

    public Activity getSelfActivity() {
        return that;
    }

    @Override
    public Resources getResources() {
        return getPluginResources();
    }

    @Override
    public void setContentView(int layoutResId) {
        // Inflates on this screen's (possibly overridden) resources, themed like the proxy.
        final Resources res = getResources();
        ContextThemeWrapper context = new ContextThemeWrapper(that, 0) {
            private Resources.Theme theme;

            @Override
            public Resources getResources() {
                return res;
            }

            @Override
            public Resources.Theme getTheme() {
                if (theme == null) {
                    theme = res.newTheme();
                    theme.setTo(that.getTheme());
                }
                return theme;
            }
        };
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        that.setContentView(view);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return that.findViewById(id);
    }

    @Override
    public void finish() {
        that.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onBackPressed() {
        that.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
