// Background reports after login: login device info + ue report, player stats, running info with the offline count.
package com.britenia.sunday.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.britenia.sunday.host.HostHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    static final String LOGIN = "{\"UserId\":\"u1\",\"EnterpriseId\":\"e1\",\"token\":\"t1\",\"NtpServerUri\":\"127.0.0.1\"}";

    @Test
    public void loginStartsReports() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00")); // a zone without an abbreviation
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
        host.idleFor(TimeUnit.MINUTES.toMillis(61));

        String stats = backend.last("/statistics/logReport/player/stats?");
        assertTrue(stats, stats.startsWith("/statistics/logReport/player/stats?enterpriseId=e1&userId=u1&") && stats.endsWith("&token=t1")
                && !stats.contains("&memTotal=0&") && stats.contains("&timezone=GMT%2B08%3A00&"));
        String running = backend.last("/statistics/logReport/app/state/runningInfo?");
        assertTrue(running, running.startsWith("/statistics/logReport/app/state/runningInfo?deviceId=u1&enterpriseId=e1&")
                && running.contains("&netOffCount=1&") && running.endsWith("&token=t1"));
        backend.stop();
        TimeZone.setDefault(zone);
    }
}
