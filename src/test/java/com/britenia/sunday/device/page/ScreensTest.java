/*
 * Opens each plug-in screen other than settings through the host's proxy Activity and drives it
 * like a user, checking visible texts, started Intents, cached values and hostApp calls. Package
 * and storage-size state is placed on Robolectric's shadow PackageManager and StorageStatsManager
 * before the screen scans it. Screens that load on their own threads are awaited by polling, with
 * the main looper drained between checks. The USB test builds real folders under /storage and
 * removes them afterwards.
 */
package com.britenia.sunday.device.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.host.HostHarness;
import com.britenia.sunday.host.ProxyActivity;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The plug-in's screens other than settings, each opened through the proxy Activity and driven by a user action. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final HostHarness harness = new HostHarness();

    /**
     * Loads the plug-in only on first use, so a test that already called load() before installing
     * packages keeps that same load.
     */
    private View open(Class<?> screen) throws Exception {
        if (harness.plugin == null) {
            harness.load();
        }
        return Ui.root(harness.open(screen.getName()));
    }

    private void click(View root, String text) {
        Ui.click(root, text);
        harness.idle();
    }

    /** Idles until the condition holds, for screens that work on their own threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Five seconds is the limit for the whole wait. The first idle drains work posted during
        // open before the condition is checked at all.
        long deadline = System.currentTimeMillis() + 5000;
        harness.idle();
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" instead of looping forever when the screen never
            // reaches the condition.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each retry sleeps 10 ms to give background threads time, then drains the main looper
            // so their posted UI updates are applied.
            Thread.sleep(10);
            harness.idle();
        }
    }

    private ShadowPackageManager packages() {
        return shadowOf(harness.app.getPackageManager());
    }

    /** Installs a package; {@code flags} are its ApplicationInfo flags. */
    private void install(String packageName, String label, int flags) {
        // Registers a package with no Activities. The label goes in nonLocalizedLabel so no
        // resources are needed, and flags such as FLAG_SYSTEM mark it as a system app.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        packages().installPackage(info);
    }

    /** Gives the package's storage stats as the device reports them. */
    private void size(String packageName, long codeBytes, long dataBytes) {
        // StorageStats has no public constructor or setters, so it is built and filled through
        // reflection.
        StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
        ReflectionHelpers.setField(stats, "codeBytes", codeBytes);
        ReflectionHelpers.setField(stats, "dataBytes", dataBytes);
        // The stats are filed under UUID_DEFAULT and this process's user handle.
        shadowOf(harness.app.getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
    }

    @Test
    public void aboutShowsSectionsAndHardwareId() throws Exception {
        List<String> rows = Ui.texts(open(AboutActivity.class));
        assertTrue(rows.contains("应用信息"));
        assertTrue(rows.contains("设备信息"));
        // The hardware ID is the text right after its label row and must be exactly 32 lowercase
        // hex characters.
        assertTrue(rows.get(rows.indexOf("硬件ID:") + 1).matches("[0-9a-f]{32}"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aboutUsProtocolButtonOpensPrivacyThenAgreement() throws Exception {
        View about = open(AboutUsActivity.class);
        // The about-us screen must show the version text 5.18.0 somewhere in its visible views.
        assertTrue(Ui.texts(about).contains("5.18.0"));
        click(about, "隐私政策与服务协议");
        // The protocol screen opens on the privacy text. Its agreement button switches both title
        // and body, and each body is compared in full with the asset file of the same name.
        View protocol = Ui.root(harness.openStarted());
        assertEquals("示例应用隐私政策", ((TextView) protocol.findViewById(R.id.protocal_title)).getText());
        assertEquals(asset("privacy.txt"), ((TextView) protocol.findViewById(R.id.protocal_detail)).getText().toString());
        protocol.findViewById(R.id.btn_agreement_protocal).performClick();
        assertEquals("示例应用软件服务协议", ((TextView) protocol.findViewById(R.id.protocal_title)).getText());
        assertEquals(asset("agreement.txt"), ((TextView) protocol.findViewById(R.id.protocal_detail)).getText().toString());
    }

    private String asset(String name) throws Exception {
        // Reads the asset through the plug-in's own resources rather than the test's, decoding it
        // as UTF-8.
        try (InputStream in = DevicePlugin.i().getResources().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void appClearListShowsUserAppsWithSizesAndTapAsksToUninstall() throws Exception {
        harness.load();
        // One user app and one FLAG_SYSTEM app, so the list can be checked to show only the first.
        install("com.example.notes", "Notes", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        // just under a megabyte: shown, though its text starts with 0
        size("com.example.notes", 900_000L, 50_000L);
        View list = open(AppClearListActivity.class);
        // Sizes are filled in after the rows appear, so the wait needs both the app's row and its
        // size text.
        await(() -> Ui.find(list, "Notes") != null && Ui.texts(list).contains("0.95 MB"));
        assertNull(Ui.find(list, "System"));
        click(list, "Notes");
        // Tapping an app starts ACTION_DELETE with a package: URI naming that app. Ui.started
        // skips any other started Activities to find it.
        assertEquals("package:com.example.notes", Ui.started(harness.app, Intent.ACTION_DELETE).getDataString());
    }

    @Test
    public void appListShowsSizesAndUsbEntryOpensUsbExplorer() throws Exception {
        // Installed before the plug-in loads. open() then loads it, and the scan still sees the
        // package.
        install("com.example.notes", "Notes", 0);
        size("com.example.notes", 900_000L, 50_000L);
        View list = open(AppListActivity.class);
        await(() -> Ui.find(list, "Notes") != null && Ui.texts(list).contains("0.95 MB"));
        // The grid only lays out visible cells. Selecting its last item brings the USB install
        // entry on screen, so it can be found by its text.
        GridView grid = list.findViewById(R.id.rv_apklist);
        grid.setSelection(grid.getCount() - 1);
        harness.idle();
        click(list, "从U盘安装");
        View usb = Ui.root(harness.openStarted());
        // The USB explorer opens on its mount list, shown with the path "/".
        assertEquals("/", ((TextView) usb.findViewById(R.id.tv_path)).getText().toString());
    }

    @Test
    public void deskTopListsLaunchableAppsAndClickStartsOne() throws Exception {
        // installApp gives an app with a launcher component and returns that component. The
        // package from install() has no Activity, so the desktop must leave it out.
        ComponentName main = harness.installApp("com.example.notes", "Notes");
        install("com.example.service", "Service", 0);
        View desk = open(DeskTopActivity.class);
        await(() -> Ui.find(desk, "Notes") != null);
        assertNull(Ui.find(desk, "Service"));
        click(desk, "Notes");
        // A tap starts ACTION_MAIN aimed at exactly that launcher component.
        assertEquals(main, Ui.started(harness.app, Intent.ACTION_MAIN).getComponent());
        // an app whose launcher Activity was disabled since the scan has no launch intent: the tap starts nothing
        harness.app.getPackageManager().setComponentEnabledSetting(main, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        click(desk, "Notes");
        // The tap does not rescan, so the row is still there; only the missing launch intent stops
        // the start.
        assertNull(Ui.started(harness.app, Intent.ACTION_MAIN));
    }

    @Test
    public void usbExplorerListsFolderDirsFirstInstallsApkAndKeepsFolderUntilBack() throws Exception {
        // The explorer lists volumes under /storage. The test creates that directory only if it is
        // absent, along with a volume folder whose name is made unique by nanoTime.
        File storage = new File("/storage");
        boolean madeStorage = !storage.exists() && storage.mkdir();
        File volume = new File(storage, "T2USB" + System.nanoTime());
        try {
            assertTrue(new File(volume, "Apps").mkdirs());
            // A folder, a .txt file and an .apk file. The expected order is folders first, then
            // files by name, giving Apps, a.apk, b.txt.
            Files.write(new File(volume, "b.txt").toPath(), new byte[] {1});
            Files.write(new File(volume, "a.apk").toPath(), "apk".getBytes(StandardCharsets.UTF_8));
            harness.load();
            ProxyActivity screen = harness.open(UsbExplorerActivity.class.getName());
            View usb = Ui.root(screen);
            // Opening the screen requests storage permissions. Answering both as denied checks
            // that browsing still works without them.
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            click(usb, volume.getName());
            TextView path = usb.findViewById(R.id.tv_path);
            assertEquals(volume.getPath(), path.getText().toString());
            List<String> names = Ui.texts(usb.findViewById(R.id.rv_usb_list));
            assertTrue(names.indexOf("Apps") < names.indexOf("a.apk") && names.indexOf("a.apk") < names.indexOf("b.txt"));
            click(usb, "a.apk");
            // Tapping the APK copies it off the volume and then asks the host to install it, so
            // the test waits for the installApp call.
            await(() -> Ui.called(harness.calls(), "hostApp", "installApp"));
            String call = harness.calls().stream().filter(c -> c.contains("installApp")).findFirst().get();
            // The logged call is JSON after a "hostApp: " prefix; args.apkFile names the copy,
            // which must hold the same bytes as the source file.
            File copy = new File(new JSONObject(call.substring(call.indexOf('{'))).getJSONObject("args").getString("apkFile"));
            assertEquals("apk", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
            // back from the host's install screen: the folder stays and the denied permission is not asked again
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
            // Stop followed by resume is the lifecycle seen when coming back from another screen.
            // The listing must match the earlier one entry for entry.
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
            harness.idle();
            assertEquals(names, Ui.texts(usb.findViewById(R.id.rv_usb_list)));
            // The same request object as before means no new permission request was made on
            // resume.
            assertSame(asked, shadowOf(screen).getLastRequestedPermission());
            // back leaves the folder for the mount list
            screen.onBackPressed();
            harness.idle();
            // Back on a folder is consumed by the screen, so the Activity keeps running and
            // returns to the mount list.
            assertFalse(screen.isFinishing());
            assertEquals("/", path.getText().toString());
            assertTrue(Ui.texts(usb.findViewById(R.id.rv_usb_list)).contains(volume.getName()));
            // a volume mounted while a folder is shown brings the mount list back
            click(usb, volume.getName());
            // A media-mounted broadcast for the volume's file URI makes the screen rebuild its
            // list. The one-second idle covers any delayed reload.
            harness.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
            harness.idleFor(1000);
            assertTrue(Ui.texts(usb.findViewById(R.id.rv_usb_list)).contains(volume.getName()));
        } finally {
            // Cleanup runs even on failure. /storage itself is removed only when this test created
            // it.
            FileUtil.delete(volume);
            if (madeStorage) {
                storage.delete();
            }
        }
    }

    @Test
    public void playerControlSavesServerIpAndPort() throws Exception {
        View page = open(PlayerControlConfigActivity.class);
        ((TextView) page.findViewById(R.id.et_server_ip)).setText("127.0.0.1");
        // the port is decimal text: anything else is refused
        ((TextView) page.findViewById(R.id.et_server_port)).setText("0x10");
        page.findViewById(R.id.btn_server_save).performClick();
        harness.idle();
        // The refused port gives the config-error toast and saves nothing, so the port still reads
        // as the default 0.
        assertEquals("端口号配置错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CacheHelper.getCacheInt(harness.app, "udp.server.port", 0));
        ((TextView) page.findViewById(R.id.et_server_port)).setText("9900");
        page.findViewById(R.id.btn_server_save).performClick();
        harness.idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // A valid save stores the host and port under the udp.server keys in the shared cache.
        assertEquals("127.0.0.1", CacheHelper.getCacheString(harness.app, "udp.server.host", null));
        assertEquals(9900, CacheHelper.getCacheInt(harness.app, "udp.server.port", 0));
    }

    @Test
    public void playerDetectPlaysSamplesAndAsksPerVideo() throws Exception {
        // Every media source reports a 2000 ms duration. One second of idle shows the first
        // sample's name, and 1500 ms more (2500 ms in all) passes its end, so the per-video
        // question dialog appears.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        View page = open(PlayerDetectActivity.class);
        SurfaceView surface = page.findViewById(R.id.surface);
        click(page, "开始检测");
        assertEquals(View.VISIBLE, surface.getVisibility());
        harness.idleFor(1000);
        assertEquals("样例视频1", ((TextView) page.findViewById(R.id.tv_video_name)).getText().toString());
        harness.idleFor(1500);
        // Answering that the sample plays moves on to the second sample, whose name shows after
        // another second.
        click(Ui.dialog(), "能播放");
        harness.idleFor(1000);
        assertEquals("样例视频2", ((TextView) page.findViewById(R.id.tv_video_name)).getText().toString());
    }
}
