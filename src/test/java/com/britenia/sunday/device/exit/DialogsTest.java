/*
 * Drives the exit menu, the ops-password confirm dialog and the first-run protocol dialog through
 * the host harness. Buttons are clicked by their view tags, and results are read from the showing
 * dialog, from cached flags and from the harness's call log. Each test loads the plug-in first.
 * Invoking setOpsPass before doExitApp puts the password dialog between the menu and the exit,
 * while with no password set the exit happens at once.
 */
package com.britenia.sunday.device.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.page.Ui;
import com.britenia.sunday.host.HostHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The exit menu, the ops-password gate and the first-run user-protocol dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final HostHarness harness = new HostHarness();

    /**
     * Idling after the click lets posted work, such as dismissing the dialog or creating a started
     * screen, run before the caller asserts.
     */
    private void tap(View dialog, String tag) {
        dialog.findViewWithTag(tag).performClick();
        harness.idle();
    }

    /** Types the password into the shown ExitConfirmDialog and confirms. */
    private void confirm(String password) {
        // The password field is looked up by its numeric id and filled directly, rather than by
        // key events.
        View dialog = Ui.dialog();
        ((TextView) dialog.findViewById(100001)).setText(password);
        tap(dialog, "device_btn_confirm_exit");
    }

    /**
     * An exit counts only when the call log holds an exitApp func sent by hostApp.
     */
    private boolean exited() {
        return Ui.called(harness.calls(), "hostApp", "exitApp");
    }

    @Test
    public void exitMenuClosesAfterTenSecondsAndExitGoesThroughOpsPassword() throws Exception {
        harness.load();
        assertEquals("SUCCESS", harness.invoke("setOpsPass", "{\"pass\":\"1234\"}"));
        harness.invoke("doExitApp", null);
        // Ten seconds of idle time let the menu's own timer close it, so no dialog is showing
        // afterwards.
        harness.idleFor(10_000);
        assertNull(Ui.dialog());
        harness.invoke("doExitApp", null);
        // With a password set, the exit button must not exit yet. It opens the password dialog
        // instead.
        tap(Ui.dialog(), "device_btn_fs_exit");
        assertFalse(exited());
        confirm("1234");
        assertTrue(exited());
        assertNull(Ui.dialog());
    }

    @Test
    public void exitConfirmRejectsWrongPasswordAndRightOneOpensSettings() throws Exception {
        harness.load();
        harness.invoke("setOpsPass", "{\"pass\":\"1234\"}");
        harness.invoke("doExitApp", null);
        // The settings button goes through the same password gate. A wrong entry keeps a dialog up
        // showing its error text, and the right one closes it and opens the settings screen.
        tap(Ui.dialog(), "device_btn_fs_settings");
        confirm("0000");
        assertTrue(Ui.texts(Ui.dialog()).contains("操作密码错误"));
        confirm("1234");
        assertNull(Ui.dialog());
        assertTrue(Ui.texts(Ui.root(harness.openStarted())).contains("软件设置"));
    }

    @Test
    public void exitWithoutOpsPasswordExitsAtOnce() throws Exception {
        harness.load();
        harness.invoke("doExitApp", null);
        tap(Ui.dialog(), "device_btn_fs_exit");
        assertNull(Ui.dialog());
        assertTrue(exited());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void userProtocolLinkOpensPrivacyAndAgreeIsStored() throws Exception {
        harness.load();
        View dialog = Ui.dialog();
        TextView text = dialog.findViewById(R.id.tv_protocal);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        harness.idle();
        TextView title = harness.openStarted().findViewById(R.id.protocal_title);
        assertEquals("示例应用隐私政策", title.getText().toString());
        // The dialog view was taken before the privacy screen opened, so the agree button is
        // clicked on the protocol dialog itself.
        tap(dialog, "device_btn_certain");
        assertTrue(Utils.getCacheBooleanInPlugin("agreeProtocol", false));
        assertNull(Ui.dialog());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void userProtocolCancelExitsThroughOpsPassword() throws Exception {
        harness.load();
        View dialog = Ui.dialog();
        harness.invoke("setOpsPass", "{\"pass\":\"1234\"}");
        tap(dialog, "device_btn_cancel");
        // Reading false despite a default of true shows that cancelling stored an explicit false.
        assertFalse(Utils.getCacheBoolean("agreeProtocol", true));
        // Backing out of the exit confirmation returns to the protocol dialog, which is still
        // shown. A second cancel followed by the right password then exits.
        tap(Ui.dialog(), "device_btn_cancel_exit");
        assertFalse(exited());
        assertTrue(dialog.isShown());
        tap(dialog, "device_btn_cancel");
        confirm("1234");
        assertTrue(exited());
    }
}
