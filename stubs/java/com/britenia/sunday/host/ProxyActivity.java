// Stand-in for the host app's proxy Activity (not served by any registry): runs a plug-in screen inside itself.
package com.britenia.sunday.host;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.plugin.base.PluginBaseActivity;

/** Creates the screen named by extra "activityClass", hands itself in and forwards the lifecycle to it. */
public class ProxyActivity extends AppCompatActivity {
    private PluginBaseActivity screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.DevicePluginTheme);
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("activityClass");
        try {
            screen = (PluginBaseActivity) DevicePlugin.class.getClassLoader().loadClass(name)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
        screen.setProxy(this);
        screen.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screen.onResume();
    }

    @Override
    protected void onStop() {
        screen.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        screen.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        screen.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The proxy Activity is the host app's, so its package is the host's. */
    @Override
    public String getPackageName() {
        return HostEnv.PACKAGE;
    }

    @Override
    public Resources getResources() {
        Intent intent = getIntent();
        Resources resources = intent == null ? null : HostEnv.current.getPluginResource(intent.getStringExtra("pluginId"));
        return resources != null ? resources : super.getResources();
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }
}
