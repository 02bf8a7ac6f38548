/*
 * Each test drives one invoke func through host.invoke on a HostHarness loaded before it and
 * destroyed after it. Results are checked through the returned string, values read back with
 * CacheHelper, broadcast intents Robolectric records, started activities, dialogs, log entries and
 * the harness call log. The helpers called and broadcast search that call log and the recorded
 * broadcasts, so each assertion needs no reference to plug-in internals.
 */
package com.britenia.sunday.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.britenia.sunday.device.exit.FullScreenExitDialog;
import com.britenia.sunday.host.HostHarness;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.EncryptUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;

/** Each invoke func the host calls, through DevicePlugin.invoke in the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class InvokeFuncsTest {
    /**
     * A full login that notifyUserLogin answers with SUCCESS; the notifyUserLogin test shows that
     * a login holding only UserId and token is answered with ERROR instead.
     */
    private static final String LOGIN = "{\"UserId\":\"u1\",\"EnterpriseId\":\"e1\",\"token\":\"t1\",\"UserName\":\"n1\","
            + "\"NtpServerUri\":\"127.0.0.1\"}";
    /**
     * JUnit builds a new test instance per test method, so each test gets its own harness.
     */
    private final HostHarness host = new HostHarness();
    private Context ctx;

    /**
     * Runs before every test so each invoke reaches a loaded plug-in; ctx is the host context that
     * CacheHelper values are read from.
     */
    @Before
    public void load() {
        host.load();
        ctx = host.env.hostContext;
    }

    @After
    public void unload() {
        host.destroy();
    }

    /**
     * Matches call-log entries of the form "who: ..." that contain what; the ": " after who keeps
     * a longer caller name with the same prefix from matching.
     */
    private boolean called(String who, String what) {
        return host.calls().stream().anyMatch(c -> c.startsWith(who + ": ") && c.contains(what));
    }

    /**
     * Compares actions exactly against every broadcast Robolectric recorded on the application.
     */
    private boolean broadcast(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void getInfo() throws Exception {
        // The session id is 32 lowercase hex characters; before login, userId reads as an empty
        // string, and so does an unknown key after login.
        assertTrue(host.invoke("getInfo", "{\"key\":\"sessionId\"}").matches("[0-9a-f]{32}"));
        assertEquals("", host.invoke("getInfo", "{\"key\":\"userId\"}"));
        assertEquals("SUCCESS", host.invoke("notifyUserLogin", LOGIN));
        assertEquals("u1", host.invoke("getInfo", "{\"key\":\"userId\"}"));
        assertEquals("t1", host.invoke("getInfo", "{\"key\":\"token\"}"));
        assertEquals("", host.invoke("getInfo", "{\"key\":\"nope\"}"));
    }

    @Test
    public void deviceInfo() throws Exception {
        JSONObject info = new JSONObject(host.invoke("deviceInfo", null));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdkInt"));
        assertTrue(info.has("webviewVersion"));
    }

    @Test
    public void notifyUserLogin() throws Exception {
        // A login without EnterpriseId and the other LOGIN fields is refused and sends no
        // onUserLogin broadcast; the full login stores EnterpriseId and UserName and then sends
        // it.
        assertEquals("ERROR", host.invoke("notifyUserLogin", "{\"UserId\":\"u1\",\"token\":\"t1\"}"));
        assertFalse(broadcast("com.britenia.sunday.event.onUserLogin"));
        assertEquals("SUCCESS", host.invoke("notifyUserLogin", LOGIN));
        assertEquals("e1", CacheHelper.getCacheString(ctx, "EnterpriseId", null));
        assertEquals("n1", CacheHelper.getCacheString(ctx, "UserName", null));
        assertTrue(broadcast("com.britenia.sunday.event.onUserLogin"));
    }

    @Test
    public void setOpsPass() throws Exception {
        // A 4-character pass is stored, a 5-character one is refused and leaves "1234" in place,
        // and an empty pass is accepted and stores "".
        assertEquals("SUCCESS", host.invoke("setOpsPass", "{\"pass\":\"1234\"}"));
        assertEquals("ERROR", host.invoke("setOpsPass", "{\"pass\":\"12345\"}"));
        assertEquals("1234", CacheHelper.getCacheString(ctx, "DeviceOpsPass", null));
        assertEquals("SUCCESS", host.invoke("setOpsPass", "{\"pass\":\"\"}"));
        assertEquals("", CacheHelper.getCacheString(ctx, "DeviceOpsPass", null));
    }

    @Test
    public void launchApp() throws Exception {
        ComponentName main = host.installApp("com.example.player", "Player");
        // launchParams is itself a JSON string inside the JSON argument, hence the double
        // escaping; the flag is given as the hex string 0x10000000, which is
        // FLAG_ACTIVITY_NEW_TASK, and the check below proves it was parsed into the started
        // Intent.
        host.invoke("launchApp", "{\"launchParams\":\"{\\\"startMode\\\":\\\"packageName\\\",\\\"package\\\":\\\"com.example.player\\\","
                + "\\\"category\\\":[\\\"android.intent.category.LAUNCHER\\\"],\\\"flags\\\":[\\\"0x10000000\\\"]}\"}");
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(main, host.app.getPackageManager().resolveActivity(started, 0).activityInfo.getComponentName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void doExitApp() throws Exception {
        assertEquals("SUCCESS", host.invoke("doExitApp", null));
        // The restart button is found by its tag; idle runs the work the click posts, and only
        // then do the dialog close and restartApp show up.
        FullScreenExitDialog dialog = (FullScreenExitDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(called("hostApp", "restartApp"));
        dialog.getWindow().getDecorView().findViewWithTag("device_btn_fs_restart").performClick();
        host.idle();
        assertFalse(dialog.isShowing());
        assertTrue(called("hostApp", "restartApp"));
    }

    @Test
    public void heartbeatKeepsWatchdogQuiet() throws Exception {
        // Four minutes idle, a heartbeat, then four more give no restart, though eight minutes
        // have passed since load; two more minutes, six after the heartbeat, bring it, so the
        // watchdog measures from the last heartbeat.
        host.idleFor(4 * 60_000);
        assertEquals("SUCCESS", host.invoke("heartbeat", null));
        host.idleFor(4 * 60_000);
        assertFalse(called("hostApp", "restartApp"));
        host.idleFor(2 * 60_000);
        assertTrue(called("hostApp", "restartApp"));
    }

    @Test
    public void volume() throws Exception {
        // On the 15-step scale these values assume, 0.5 gives 7.5 and is stored as step 8, so
        // getVolume reads String.valueOf(8 / 15.0); up gives 9/15, and two downs give 7/15.
        host.invoke("changeVolume", "{\"volume\":0.5,\"showUI\":false}");
        assertEquals(String.valueOf(8 / 15.0), host.invoke("getVolume", null));
        host.invoke("volumeUp", null);
        assertEquals(String.valueOf(9 / 15.0), host.invoke("getVolume", null));
        host.invoke("volumeDown", null);
        host.invoke("volumeDown", null);
        assertEquals(String.valueOf(7 / 15.0), host.invoke("getVolume", null));
    }

    @Test
    public void foregroundAndBackground() throws Exception {
        // The single time range spans one minute either side of now, so forceFront reports "true"
        // and broadcasts FORCE_FRONT; an empty config turns it "false" without FORCE_BACKGROUND,
        // which only hideAppWindow sends.
        long now = System.currentTimeMillis();
        host.invoke("setForegroundConfig", "{\"timeRangeList\":[{\"start\":" + (now - 60_000) + ",\"end\":" + (now + 60_000) + "}]}");
        assertEquals("true", host.invoke("forceFront", null));
        assertTrue(called("hostApp", "broadcast com.britenia.sunday.FORCE_FRONT"));
        assertEquals("ERROR", host.invoke("launchApp", "{\"launchParams\":\"{}\"}"));
        host.invoke("setForegroundConfig", "{}");
        assertEquals("false", host.invoke("forceFront", null));
        assertFalse(called("hostApp", "FORCE_BACKGROUND"));
        host.invoke("hideAppWindow", null);
        assertTrue(called("hostApp", "broadcast com.britenia.sunday.FORCE_BACKGROUND"));
    }

    @Test
    public void consoleLog() throws Exception {
        // The message holds % signs and must be logged verbatim, not used as a format; level WARN
        // maps to Log.WARN under the WEB_CONSOLE tag.
        assertEquals("SUCCESS", host.invoke("consoleLog", "{\"level\":\"WARN\",\"msg\":\"100% loaded %s\"}"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("WEB_CONSOLE").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("100% loaded %s", item.msg);
    }

    @Test
    public void syncPlayerRotate() throws Exception {
        // 45 is refused without a restart; 90 and 0 are accepted, stored under rotatedegree and
        // read back as strings, and 90 triggers restartApp.
        assertEquals("ERROR", host.invoke("syncPlayerRotate", "{\"degree\":45}"));
        assertFalse(called("hostApp", "restartApp"));
        assertEquals("SUCCESS", host.invoke("syncPlayerRotate", "{\"degree\":90}"));
        assertEquals(90, CacheHelper.getCacheInt(ctx, "rotatedegree", 0));
        assertTrue(called("hostApp", "restartApp"));
        assertEquals("90", host.invoke("getInfo", "{\"key\":\"rotatedegree\"}"));
        assertEquals("SUCCESS", host.invoke("syncPlayerRotate", "{\"degree\":0}"));
        assertEquals("0", host.invoke("getInfo", "{\"key\":\"rotatedegree\"}"));
    }

    @Test
    public void setAndGetCache() throws Exception {
        // The value is stored in file_cache/md5(key); reading the bytes as ISO-8859-1 maps each
        // byte to one char, so plain "secret" would appear if stored unencrypted.
        assertEquals("SUCCESS", host.invoke("setCache", "{\"key\":\"k\",\"value\":\"secret value\"}"));
        assertEquals("secret value", host.invoke("getCache", "{\"key\":\"k\"}"));
        File file = new File(ctx.getFilesDir(), "file_cache/" + EncryptUtils.md5("k"));
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            assertFalse(new String(data, "ISO-8859-1").contains("secret"));
            // Flipping the lowest bit of the last byte corrupts the stored entry, after which
            // getCache answers an empty string.
            raf.seek(data.length - 1);
            raf.write(data[data.length - 1] ^ 1);
        }
        assertEquals("", host.invoke("getCache", "{\"key\":\"k\"}"));
    }
}
