/*
 * Drives the V3 and V2 settings screens and the dialogs V3 opens, asserting the cached settings,
 * toasts, started Intents and hostApp calls each action produces. openV3 loads the plug-in and
 * keeps the proxy Activity in v3, for permission answers and Intent checks. Advanced rows show
 * only after four taps on the page title. Several tests repeat one check over both screen classes.
 */
package com.britenia.sunday.device.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.device.AlertDialog;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.host.HostEnv;
import com.britenia.sunday.host.HostHarness;
import com.britenia.sunday.host.ProxyActivity;
import com.britenia.sunday.plugin.base.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/** The settings screens V3 and V2, and the dialogs V3 opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final HostHarness harness = new HostHarness();
    /**
     * Set only by openV3. Tests that open V2 or V3 through harness.open leave it null.
     */
    private ProxyActivity v3;

    private View openV3() throws Exception {
        harness.load();
        v3 = harness.open(SettingActivityV3.class.getName());
        return Ui.root(v3);
    }

    private void click(View root, String text) {
        Ui.click(root, text);
        harness.idle();
    }

    /**
     * All taps go to the title view before a single idle, so no posted work runs between them.
     */
    private View tapTitle(View root, int times) {
        for (int i = 0; i < times; i++) {
            root.findViewById(R.id.page_title_softsetting).performClick();
        }
        harness.idle();
        return root;
    }

    @Test
    public void v3DeviceInfoRowOpensDeviceInfoScreen() throws Exception {
        click(openV3(), "设备信息");
        ProxyActivity info = harness.openStarted();
        View root = Ui.root(info);
        assertTrue(Ui.texts(root).contains("5.18.0"));
        // The info rows live in a RecyclerView that lays out only visible items. Scrolling to the
        // last position makes the final row, the video-count label, exist so it can be found.
        RecyclerView list = (RecyclerView) ((ViewGroup) root.findViewById(R.id.rl_deviceinfo)).getChildAt(0);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        harness.idle();
        assertTrue(Ui.texts(root).contains("视频支持个数"));
        root.findViewById(R.id.btn_return).performClick();
        // The return button finishes the info Activity.
        assertTrue(info.isFinishing());
    }

    @Test
    public void fourTitleTapsOrUpKeysToggleAdvancedRows() throws Exception {
        View root = openV3();
        // Three taps leave the advanced rows hidden. The fourth tap shows them, with the plug-in
        // list row as the marker.
        assertNull(Ui.find(tapTitle(root, 3), "插件列表"));
        assertTrue(Ui.texts(tapTitle(root, 1)).contains("插件列表"));
        View deviceInfoRow = Ui.row(root, "设备信息");
        // With the device-info row focused, four DPAD_UP key-up events hide the advanced rows
        // again and store that state under hideAdvanceConfig.
        deviceInfoRow.requestFocus();
        for (int i = 0; i < 4; i++) {
            deviceInfoRow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        }
        harness.idle();
        assertNull(Ui.find(root, "插件列表"));
        assertTrue(Utils.getCacheBoolean("hideAdvanceConfig", false));
    }

    @Test
    public void platformSelectDialogCachesUrlsAndRestarts() throws Exception {
        // After four title taps the entrance row is visible. The local choice caches entrance and
        // preload URLs, stores an empty message URL, and asks the host to restart.
        click(tapTitle(openV3(), 4), "入口地址设置");
        click(Ui.dialog(), "local");
        assertEquals("http://127.0.0.1:8080", Utils.getCacheString("entrance_url", null));
        assertEquals("", Utils.getCacheString("message_url", null));
        assertEquals("http://127.0.0.1:8080", Utils.getCacheString("preload_url", null));
        assertTrue(Ui.called(harness.calls(), "hostApp", "restartApp"));
    }

    @Test
    public void rotateDialogStoresDegreeAndRestartsOnlyOnChange() throws Exception {
        View root = openV3();
        click(root, "屏幕旋转");
        // Choosing 90 degrees stores 90, closes the dialog and asks the host to restart.
        click(Ui.dialog(), "向右旋转（90°）");
        assertEquals(90, Utils.getCacheInt("rotatedegree", 0));
        assertNull(Ui.dialog());
        assertTrue(Ui.called(harness.calls(), "hostApp", "restartApp"));
        // With the call log cleared, choosing the same degree again must close the dialog without
        // a restart.
        HostEnv.CALLS.clear();
        click(root, "屏幕旋转");
        click(Ui.dialog(), "向右旋转（90°）");
        assertNull(Ui.dialog());
        assertFalse(Ui.called(harness.calls(), "hostApp", "restartApp"));
    }

    @Test
    public void sdCardDeniedForGoodShowsAlertDialogWhoseButtonsAct() throws Exception {
        // an ejected card is still listed, with no directory; the storage lists are built afresh
        shadowOf(harness.app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("card",
                new File("/storage/card"), "SD", Process.myUserHandle(), Environment.MEDIA_REMOVED).setIsPrimary(false).build());
        // Clearing StorageUtils' static manager makes it fetch the manager again, which now
        // includes the added card.
        ReflectionHelpers.setStaticField(StorageUtils.class, "manager", null);
        View root = openV3();
        click(root, "外部存储");
        // Both requested permissions are denied, which gives the retry toast. The second tap on
        // the row then shows the permission alert.
        String[] asked = shadowOf(v3).getLastRequestedPermission().requestedPermissions;
        v3.onRequestPermissionsResult(shadowOf(v3).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        harness.idle();
        assertEquals("请求权限失败，点击按钮重新授权", ShadowToast.getTextOfLatestToast());
        click(root, "外部存储");
        View alert = Ui.dialog();
        assertEquals("权限申请", Ui.texts(alert).get(0));
        click(alert, "去授权");
        // The grant button opens the app-details settings screen for this package. The cancel
        // button closes the alert.
        assertEquals("package:" + v3.getPackageName(),
                Ui.started(v3, Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
        click(alert, "取消");
        assertNull(Ui.dialog());
        // a builder shown twice moves its custom view into the second dialog
        TextView custom = new TextView(v3);
        AlertDialog.Builder builder = new AlertDialog.Builder(v3).setView(custom);
        builder.show();
        // After the second show, the custom view's root is the second dialog's decor view.
        assertSame(builder.show().getWindow().getDecorView(), custom.getRootView());
    }

    @Test
    public void powerOnBootRowWithoutRemoteCtrlShowsOffOnV2AndV3() throws Exception {
        // The build manufacturer and model are set before load. The remote-control plug-in is then
        // removed from the manager's private plugins map, so on both screens the power-on row
        // reports its mode as off by toast.
        ShadowBuild.setManufacturer("TCL");
        ShadowBuild.setModel("hotel");
        harness.load();
        ((Map<?, ?>) ReflectionHelpers.getField(harness.env.manager, "plugins")).remove("zlzp-remoteCtrl");
        for (Class<?> screen : new Class<?>[] {SettingActivityV2.class, SettingActivityV3.class}) {
            click(Ui.root(harness.open(screen.getName())), "上电开机");
            assertEquals("上电开机模式已关闭", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void toggledSwitchKeepsItsStateWhenRowsRebindOnV2AndV3() throws Exception {
        harness.load();
        String title = "Web代理服务(Java)";
        for (Class<?> screen : new Class<?>[] {SettingActivityV2.class, SettingActivityV3.class}) {
            View root = Ui.root(harness.open(screen.getName()));
            click(root, title);
            // The config value read after the click is the toggled state. Rebinding every row must
            // show the switch with that same value, not the row's initial one.
            boolean toggled = Utils.getConfig("app.features.transferserver.java");
            ((RecyclerView) Ui.row(root, title).getParent()).getAdapter().notifyDataSetChanged();
            harness.idle();
            assertEquals(toggled, ((Switch) Ui.row(root, title).findViewById(R.id.switch_item)).isChecked());
        }
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void v3GridShorterThanScreenDoesNotScrollDown() throws Exception {
        View root = openV3();
        View row = Ui.row(root, "设备信息");
        int top = row.getTop();
        ((RecyclerView) row.getParent()).scrollBy(0, 300);
        harness.idle();
        assertEquals(top, Ui.row(root, "设备信息").getTop());
    }

    @Test
    public void v2OpensScaledAndUploadsLog() throws Exception {
        harness.load();
        View root = Ui.root(harness.open(SettingActivityV2.class.getName()));
        // V2 gives its views a density equal to screen width over 1080, compared within 1e-4. For
        // example, a 1080 px wide display gives 1.0.
        assertEquals(root.getResources().getDisplayMetrics().widthPixels / 1080f,
                Ui.find(root, "上传日志").getResources().getDisplayMetrics().density, 1e-4f);
        click(root, "上传日志");
        // Uploading the log asks hostApp for dumpInfo and then shows the success toast.
        assertTrue(Ui.called(harness.calls(), "hostApp", "dumpInfo"));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
    }
}
