/*
 * Checks that an AndroidLog invocation on a loaded host is written as a line to the console file
 * in the host's cache directory. The write happens off the test thread, so the test polls the file
 * and only then checks the line's prefix and its level letter.
 */
package com.britenia.sunday.device;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.britenia.sunday.host.HostHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** invoke AndroidLog: the line reaches the host's zlzpWebConsole.txt through the FileLogcat thread (own class: one load). */
@RunWith(RobolectricTestRunner.class)
public class WebConsoleLogTest {

    @Test
    public void androidLogLandsInConsoleFile() throws Exception {
        HostHarness host = new HostHarness();
        host.load();
        // A null result is what invoke is expected to return for AndroidLog. Level 5 is Android's
        // WARN priority, which the file line shows as " W ".
        assertNull(host.invoke("AndroidLog", "{\"level\":5,\"msg\":\"player 100% ready\"}"));
        File file = new File(host.env.hostContext.getCacheDir(), "zlzpWebConsole.txt");
        String text = "";
        // Re-reads the whole file every 100 ms until it contains the message or five seconds pass.
        // A file that does not exist yet counts as empty text.
        for (long deadline = System.currentTimeMillis() + 5000; !text.contains("ready") && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.startsWith("position: 000") && text.contains(" W player 100% ready\n"));
        host.destroy();
    }
}
