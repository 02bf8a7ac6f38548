// Downloader library through DownloadCenter against a local HTTP server that honours Range.
package com.britenia.libs.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric supplies the Android classes the downloader needs, while the real network calls go
 * to the in-process server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Keyed by request path; a missing key makes the server answer 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Each entry is "path" or "path range". Server threads append while holding this list's lock.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; base is built from the bound port below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            synchronized (requests) {
                requests.add(path + (range == null ? "" : " " + range));
            }
            byte[] body = files.get(path);
            int status = body == null ? 404 : 200;
            if (body != null && range != null) {
                // substring(6) strips "bytes=". Split with limit -1 keeps the empty tail of an
                // open range. For "bytes=10485760-" on a body of 10490081 bytes, end is 10490080,
                // and the reply is a 206 with Content-Range "bytes 10485760-10490080/10490081".
                String[] ends = range.substring(6).split("-", -1);
                int start = Integer.parseInt(ends[0]);
                int end = ends[1].isEmpty() ? body.length - 1 : Integer.parseInt(ends[1]);
                exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                body = Arrays.copyOfRange(body, start, end + 1);
                status = 206;
            }
            // A length of -1 tells HttpServer that a 404 has no body.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fileIsFetchedInRangedPartsAndMerged() throws Exception {
        // 10 MiB plus 4321 bytes, seeded so the content repeats each run. The size forces one full
        // 10485760-byte part and a short last part.
        byte[] source = new byte[10 * 1024 * 1024 + 4321];
        new Random(7).nextBytes(source);
        files.put("/f.bin", source);
        File dest = new File(tmp.getRoot(), "f.bin");
        // A longer temp file of the last part, left by an earlier run.
        Files.write(new File(tmp.getRoot(), "f.bin.1.downloading").toPath(), new byte[8000]);

        assertEquals("finished", download(base + "/f.bin", dest));
        assertArrayEquals(source, Files.readAllBytes(dest.toPath()));
        // This expects an open-ended probe from 0, then one request per part. containsAll
        // tolerates extra requests such as retries.
        assertTrue(requests.toString(), requests.containsAll(Arrays.asList("/f.bin bytes=0-", "/f.bin bytes=0-10485759",
                "/f.bin bytes=10485760-" + (source.length - 1))));
    }

    @Test
    public void hlsSegmentsAreJoinedAndDocumentPagesSaved() throws Exception {
        // Relative segment names resolve against the playlist's directory and are appended in
        // playlist order.
        files.put("/hls/index.m3u8", bytes("#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n#EXT-X-ENDLIST\n"));
        files.put("/hls/a.ts", bytes("segment-a|"));
        files.put("/hls/b.ts", bytes("segment-b"));
        File video = new File(tmp.getRoot(), "v.ts");
        assertEquals("finished", download(base + "/hls/index.m3u8", video));
        assertEquals("segment-a|segment-b", new String(Files.readAllBytes(video.toPath()), StandardCharsets.UTF_8));
        // Absolute and host-rooted segment lines, and a playlist URL whose query holds a slash.
        files.put("/mixed/index.m3u8", bytes("#EXTM3U\n" + base + "/hls/a.ts\n/hls/b.ts\nc.ts\n"));
        files.put("/mixed/c.ts", bytes("|c"));
        File mixed = new File(tmp.getRoot(), "m.ts");
        assertEquals("finished", download(base + "/mixed/index.m3u8?from=a/b", mixed));
        assertEquals("segment-a|segment-b|c", new String(Files.readAllBytes(mixed.toPath()), StandardCharsets.UTF_8));

        // The description file is saved unchanged as dest, and each page lands beside it as dest
        // name, underscore, page name, for example doc_p2.png.
        String info = "{\"pages\":[{\"name\":\"p1.png\"},{\"name\":\"p2.png\"}]}";
        files.put("/doc/info.json", bytes(info));
        files.put("/doc/p1.png", bytes("page1"));
        files.put("/doc/p2.png", bytes("page2"));
        File doc = new File(tmp.getRoot(), "doc");
        assertEquals("finished", download(base + "/doc/info.json", doc));
        assertEquals(info, new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));
        assertEquals("page2", new String(Files.readAllBytes(new File(tmp.getRoot(), "doc_p2.png").toPath()), StandardCharsets.UTF_8));
        File query = new File(tmp.getRoot(), "q");
        // The query's slash must not shift page resolution away from /doc/.
        assertEquals("finished", download(base + "/doc/info.json?from=a/b", query));
        assertEquals("page1", new String(Files.readAllBytes(new File(tmp.getRoot(), "q_p1.png").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingSourcesGiveErrorsAndBadPlaylistFetchesNoSegment() throws Exception {
        // A 404 on a plain file and on a playlist both map to ERROR_SERVER_REMOTE_FILE.
        assertEquals(DownloadError.ERROR_SERVER_REMOTE_FILE, download(base + "/missing.bin", new File(tmp.getRoot(), "m")));
        assertEquals(DownloadError.ERROR_SERVER_REMOTE_FILE, download(base + "/none/index.m3u8", new File(tmp.getRoot(), "n")));
        // A body that does not start with "#EXTM3U" is rejected before any segment is requested,
        // and no dest file is left behind.
        files.put("/bad/index.m3u8", bytes("<html>\nseg.ts\n"));
        files.put("/bad/seg.ts", bytes("segment"));
        assertEquals(DownloadError.ERROR_SERVER_REMOTE_FILE, download(base + "/bad/index.m3u8", new File(tmp.getRoot(), "b")));
        assertFalse(new File(tmp.getRoot(), "b").exists());
        assertFalse(requests.toString(), requests.contains("/bad/seg.ts"));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Adds the item to DownloadCenter; returns "finished" or the DownloadError. */
    private static Object download(String url, File dest) throws InterruptedException {
        // Capacity 1 holds the single terminal callback, either finished or an error.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        DownloadCenter.i().addItem(DownloadItem.builder().tag(dest.getName()).url(url).dest(dest.getPath())
                .listener(new DownloadItem.DownloadListener() {
                    @Override
                    public void onStart(DownloadItem item) {
                    }

                    @Override
                    public void onFinished(DownloadItem item) {
                        result.add("finished");
                    }

                    @Override
                    public void onError(DownloadItem item, DownloadError error) {
                        result.add(error);
                    }

                    @Override
                    public void onProgress(DownloadItem item, float progress) {
                    }
                }).build());
        // On timeout poll returns null, so a hung download fails the assertEquals with null
        // instead of blocking the test.
        return result.poll(60, TimeUnit.SECONDS);
    }
}
