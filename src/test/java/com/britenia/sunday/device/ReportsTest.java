// Background reports after login: login device info + ue report, player stats, running info with the offline count;
// the deprecated running-info reporter across a deep sleep.
package com.britenia.sunday.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.britenia.sunday.device.statistics.AppRunningInfoReporter;
import com.britenia.sunday.host.HostHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    static final String LOGIN = "{\"UserId\":\"u1\",\"EnterpriseId\":\"e1\",\"token\":\"t1\",\"NtpServerUri\":\"127.0.0.1\"}";

    @Test
    public void loginStartsReports() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone without an abbreviation, east of UTC, where it is past noon (no day's cap on the uptimes)
        int hours = Math.max(1, Math.floorMod(12 - LocalTime.now(ZoneOffset.UTC).getHour(), 24));
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", hours)));
        Backend backend = new Backend();
        HostHarness host = new HostHarness().set("indexUrl", backend.url).set("glRenderer", "Mali-G52").set("glVendor", "ARM");
        host.load();
        // the GPU probe: the GL view leaves the host once its renderer has the GL strings
        assertTrue(host.calls().toString(), host.calls().contains("hostApp: removeView GLSurfaceView"));
        assertEquals("SUCCESS", host.invoke("notifyUserLogin", LOGIN));

        String login = backend.last("/statistics/logReport/app/login/deviceInfo?");
        assertTrue(login, login.startsWith("/statistics/logReport/app/login/deviceInfo?token=t1&userId=u1&enterpriseId=e1&")
                && login.contains("&gpu=Mali-G52&vendor=ARM&"));
        JSONObject ue = null;
        for (String call : host.calls()) {
            if (call.startsWith("app_Logging: ") && call.contains("\"ueReport\"")) {
                ue = new JSONObject(new JSONObject(call.substring(13)).getString("args"));
            }
        }
        assertNotNull(ue);
        assertEquals("ue 1002 u1 Mali-G52", ue.get("eventid") + " " + ue.get("evcode") + " " + ue.get("userid") + " " + ue.get("gpu"));

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the running-info check goes on while the host has the device-info plug-in unloaded when the hour is up
        Map<String, Object> plugins = ReflectionHelpers.getField(host.env.manager, "plugins");
        Object self = plugins.remove("zlzp-DeviceInfo");
        host.idleFor(TimeUnit.MINUTES.toMillis(61));
        plugins.put("zlzp-DeviceInfo", self);
        host.idleFor(TimeUnit.MINUTES.toMillis(3));

        String stats = backend.last("/statistics/logReport/player/stats?");
        assertTrue(stats, stats.startsWith("/statistics/logReport/player/stats?enterpriseId=e1&userId=u1&") && stats.endsWith("&token=t1")
                && !stats.contains("&memTotal=0&") && stats.contains(String.format("&timezone=GMT%%2B%02d%%3A00&", hours)));
        String running = backend.last("/statistics/logReport/app/state/runningInfo?");
        assertTrue(running, running.startsWith("/statistics/logReport/app/state/runningInfo?deviceId=u1&enterpriseId=e1&")
                && running.contains("&netOffCount=1&") && running.endsWith("&token=t1"));

        // the deprecated reporter: its first report stores this run's uptimes under the boot and app start minutes; after
        // a deep sleep (the wall clock and elapsedRealtime go on, uptimeMillis stands still) the second counts them once
        String prefix = "/statistics/logReport/app/state/runningInfo?deviceId=u1&enterpriseId=e1&txTrafficData=";
        AppRunningInfoReporter.i().init();
        long start = SystemClock.uptimeMillis();
        // wall clock less uptime at second 54 of its minute, so that 7 s of deep sleep would move the boot minute
        host.idleFor(Math.floorMod(System.currentTimeMillis() - SystemClock.uptimeMillis() - 54_000, 60_000));
        AppRunningInfoReporter.i().submitDeviceState();
        long wall = System.currentTimeMillis();
        Thread.sleep(8_000);
        ShadowSystemClock.simulateDeepSleep(Duration.ofMillis(System.currentTimeMillis() - wall - 1_000));
        String first = backend.last(prefix);
        host.idleFor(1_000);
        AppRunningInfoReporter.i().submitDeviceState();
        String second = first;
        for (int i = 0; i < 250 && second.equals(first); i++) {
            Thread.sleep(20);
            second = backend.last(prefix);
        }
        long now = SystemClock.uptimeMillis();
        assertTrue(second, second.contains("&deviceUpTime=" + now + "&appUpTime=" + (now - start) + "&"));

        host.set("indexUrl", null); // the host has no index URL: nothing to send
        AppRunningInfoReporter.i().submitDeviceState();
        host.set("indexUrl", backend.url);
        backend.stop();
        TimeZone.setDefault(zone);
    }
}
