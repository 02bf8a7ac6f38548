// Splash config loader after login: image config saved and scaled; a failed request keeps the cache, an inactive config empties it.
package com.britenia.sunday.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.britenia.sunday.host.HostHarness;
import com.britenia.sunday.plugin.base.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * At mdpi one dp is one pixel, so the screen is 480x270 pixels, the size the horizontal splash is
 * scaled to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h270dp-mdpi")
public class SplashTest {
    /**
     * LOGIN is left unclosed so each test appends more fields or just the closing brace.
     */
    static final String CONFIG = "/manager/storage/enterprise/key/e1/-/appSplashConfig";
    static final String LOGIN = "{\"UserId\":\"u1\",\"EnterpriseId\":\"e1\",\"token\":\"t1\",\"NtpServerUri\":\"127.0.0.1\"";

    @Test
    public void imageConfigSavesScaledSplash() throws Exception {
        // The public key goes into the login as base64; the plug-in signs its config request with
        // it, and the private key decrypts the requestSign header back to the user id.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Backend backend = new Backend();
        // data is a JSON string inside the JSON reply; the image paths are resolved against the
        // backend origin, not the /index path, as the saved URLs show.
        backend.replies.put(CONFIG, reply(200, "{\"data\":\"{\\\"state\\\":0,\\\"resource\\\":{\\\"type\\\":\\\"image\\\","
                + "\\\"path\\\":\\\"/s/a.png\\\",\\\"verticalPath\\\":\\\"/s/v.png\\\"}}\"}"));
        backend.replies.put("/s/a.png", new Object[] {200, png(960, 540)});
        backend.replies.put("/s/v.png", new Object[] {200, png(540, 960)});
        HostHarness host = new HostHarness().set("indexUrl", backend.url + "/index");
        host.load();
        host.invoke("notifyUserLogin", LOGIN + ",\"RSAPublicKey\":\""
                + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\"}");
        host.idleFor(30_000);

        assertEquals(CONFIG + "?token=t1", backend.last(CONFIG));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] sign = Base64.getDecoder().decode(backend.headers.get(CONFIG).getFirst("requestSign"));
        assertEquals("u1", new String(rsa.doFinal(sign), StandardCharsets.UTF_8));
        File dir = new File(StorageUtils.getStorageDir(host.env.hostContext), "splash_image_dir");
        BufferedImage image = ImageIO.read(new File(dir, "splash_image"));
        // 960x540 is scaled to 480x270; the vertical 540x960 is fitted to height 270, giving width
        // 270 * 540 / 960 = 151.875, which rounds to 152.
        assertEquals("480x270", image.getWidth() + "x" + image.getHeight());
        assertEquals(backend.url + "/s/a.png", read(new File(dir, ".splash_conf")));
        assertEquals(152, ImageIO.read(new File(dir, "splash_image_vertical")).getWidth());
        assertEquals(backend.url + "/s/v.png", read(new File(dir, ".splash_vertical_conf")));
        backend.stop();
    }

    @Test
    public void failedRequestKeepsSplashDirAndInactiveConfigEmptiesIt() throws Exception {
        Backend backend = new Backend();
        HostHarness host = new HostHarness().set("indexUrl", backend.url);
        host.load();
        File dir = new File(StorageUtils.getStorageDir(host.env.hostContext), "splash_image_dir");
        // Seeds the splash dir with a one-byte image; the 500 reply leaves it untouched, and a
        // state-1 config, with data given as an object, empties the dir.
        dir.mkdirs();
        Files.write(new File(dir, "splash_image").toPath(), new byte[] {1});
        backend.replies.put(CONFIG, reply(500, ""));
        host.invoke("notifyUserLogin", LOGIN + "}");
        host.idleFor(30_000);
        assertArrayEquals(new String[] {"splash_image"}, dir.list());
        backend.replies.put(CONFIG, reply(200, "{\"data\":{\"state\":1}}"));
        host.invoke("notifyUserLogin", LOGIN + "}");
        host.idleFor(30_000);
        assertArrayEquals(new String[0], dir.list());
        backend.stop();
    }

    private static Object[] reply(int status, String body) {
        return new Object[] {status, body.getBytes(StandardCharsets.UTF_8)};
    }

    /**
     * Builds an all-black RGB PNG of the given size in memory.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Trimmed so a trailing newline in the saved URL does not fail the comparison.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }
}
