/*
 * Loads the plug-in through HostHarness and checks what load and destroy do: under the zh-rCN
 * locale a first run shows the user protocol dialog, while a host with VERSION_CODE 51393 gets
 * none. Instances run through runInstance keep their callbacks until destroyed, and destroying the
 * host sends an exit event only to those still running.
 */
package com.britenia.sunday.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.britenia.sunday.BuildConfig;
import com.britenia.sunday.device.protocal.UserProtocolDialog;
import com.britenia.sunday.host.HostHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The host loads the plug-in, runs and destroys instances, and unloads it. */
@RunWith(RobolectricTestRunner.class)
public class PluginLifecycleTest {
    private final HostHarness host = new HostHarness();

    @Test
    @Config(qualifiers = "zh-rCN")
    public void loadShowsUserProtocolOnFirstRun() {
        host.load();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserProtocolDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Load also clears AsyncHandler's pending callbacks and messages, which the harness logs
        // with a null token.
        assertTrue(host.calls().contains("AsyncHandler: removeCallbacksAndMessages null"));
        host.destroy();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void noUserProtocolForOldHost() throws Exception {
        // The previous VERSION_CODE is restored in finally, so a failed assertion still leaves the
        // harness as it found it.
        int code = BuildConfig.VERSION_CODE;
        host.set("VERSION_CODE", "51393");
        try {
            host.load();
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            host.set("VERSION_CODE", String.valueOf(code));
        }
        host.destroy();
    }

    @Test
    public void destroySendsExitToKeptCallbacks() {
        DevicePlugin plugin = host.load();
        List<String> got = new ArrayList<>();
        // Of two instances, the one destroyed explicitly gets no event; host.destroy then sends
        // {"event":"exit"} with its id only to the kept one.
        String kept = plugin.runInstance("{}", "{}", (id, json) -> got.add(id + " " + json), null);
        String dropped = plugin.runInstance("{}", "{}", (id, json) -> got.add(id + " " + json), null);
        plugin.destroyInstance(dropped);
        assertTrue(got.isEmpty());
        host.destroy();
        assertEquals(List.of(kept + " {\"event\":\"exit\"}"), got);
    }
}
