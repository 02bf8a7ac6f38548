// Checkers started at load: GPU info from the cache, platform tip, Huidu viewport change and clock jump restarts.
package com.britenia.sunday.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;

import com.britenia.sunday.host.HostHarness;
import com.britenia.sunday.port.HuiduViewPort;
import com.britenia.sunday.port.ViewPortFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import cn.huidu.hwbridge.IHwService;

/** AppTimeChecker is instrumented so that its wall clock is Robolectric's; one load, as the checkers start once. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.britenia.sunday.device.AppTimeChecker")
public class CheckersTest {
    @Test
    public void loadStartsCheckers() throws Exception {
        // a host without the browser watchdog (versionCode < 41229), so each restart has one cause
        HostHarness host = new HostHarness().set("VERSION_CODE", "41000");
        host.app.getSharedPreferences("app_cache", Context.MODE_PRIVATE).edit()
                .putString("PLUGIN_GPU_INFO", "{\"renderer\":\"Mali-G52\",\"vendor\":\"ARM\"}").commit();
        IHwService screen = new IHwService(1920, 1080);
        ViewPortFactory.ports.add(new HuiduViewPort(screen));
        host.load();

        assertFalse(host.calls().toString().contains("GLSurfaceView"));
        assertEquals("Mali-G52", new JSONObject(host.invoke("deviceInfo", null)).get("gpu"));
        assertEquals(View.GONE, host.env.hostApp.platformTip.getVisibility());

        host.idleFor(30_000);
        assertEquals(0, restarts(host));
        screen.screenWidth = 1280;
        host.idleFor(30_000);
        assertEquals(1, restarts(host));

        host.idleFor(TimeUnit.MINUTES.toMillis(4));
        assertEquals(1, restarts(host));
        host.idleFor(TimeUnit.MINUTES.toMillis(6));
        assertEquals(2, restarts(host));
    }

    private static int restarts(HostHarness host) {
        return Collections.frequency(host.calls(), "hostApp: {\"func\": \"restartApp\"}");
    }
}
