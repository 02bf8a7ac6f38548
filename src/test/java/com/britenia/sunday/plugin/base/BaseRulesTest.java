package com.britenia.sunday.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.britenia.sunday.device.Backend;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;

/** Rules of the base library the jobs rest on: untrusted log text, file round trips, decimal numbers, HTTP errors. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void logFormatsOnlyWithArgs() {
        Log.i("T", "100%% of %s");
        Log.w("T", "%d files", "x");
        Log.e("T", "%d files", 3);
        assertEquals("100%% of %s", ShadowLog.getLogsForTag("T").get(0).msg);
        assertEquals("%d files", ShadowLog.getLogsForTag("T").get(1).msg);
        assertEquals("3 files", ShadowLog.getLogsForTag("T").get(2).msg);
    }

    @Test
    public void fileRoundTripAndTrailingNewline() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a/b");
        File file = new File(dir, "f");
        FileUtil.saveString2File("0-7\n", file);
        assertEquals("0-7", FileUtil.readFileAsString(file));
        FileUtil.saveString2File("x\n\n", file);
        assertEquals("x\n", FileUtil.readFileAsString(file));
        FileUtil.saveString2File("900150983cd24fb0d6963f7d28e17f72", file);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.readFileAsString(file));
        assertNull(FileUtil.readFileAsString(new File(dir, "missing")));
    }

    @Test
    public void numbersDecimalWithDefaults() {
        assertEquals(1234L, Numbers.parseLong("00000000000000001234", 0));
        assertEquals(10, Numbers.parseInt("010", 0));
        assertEquals(5, Numbers.parseInt(null, 5));
        assertEquals(6, Numbers.parseInt("0x10", 6));
        assertEquals(7L, Numbers.parseLong("", 7));
    }

    @Test
    public void httpUrlSourceFailsInOpen() throws Exception {
        Backend server = new Backend();
        server.replies.put("/missing", new Object[] {404, new byte[0]});
        try {
            for (String url : new String[] {"null?deviceId=1", "/manager/x", server.url + "/missing"}) {
                HttpUrlSource source = new HttpUrlSource(url);
                try {
                    source.open();
                    fail(url);
                } catch (IOException expected) {
                    source.close();
                }
            }
        } finally {
            server.stop();
        }
    }
}
