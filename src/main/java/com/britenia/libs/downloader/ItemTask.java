/*
 * Downloads one URL into one local file as a Callable that reports a DownloadError instead of
 * throwing. call() skips the work when the destination already exists; otherwise Retry runs
 * download() repeatedly. Each attempt follows redirects in getConnection, checks status and length
 * in doDownloadData, streams the body into a ".downloading" temp file, and renames it onto the
 * destination only when the byte count matches the declared length. The shared DownloadItem's
 * cancel flag is polled between steps and while copying, and downloadSize holds the bytes written
 * so far for progress readers.
 */
package com.britenia.libs.downloader;

import com.britenia.libs.downloader.exception.TooManyRedirectsException;
import com.britenia.libs.downloader.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ItemTask implements Callable<DownloadError> {

    private final String destFile;
    private final String url;
    private final DownloadItem item;
    private final int index;

    /**
     * Holds the bytes written by the current attempt, or the existing file's length when call()
     * finds the file already downloaded. It is atomic so another thread can read progress while
     * the copy runs.
     */
    private AtomicLong downloadSize = new AtomicLong(0);

    public ItemTask(DownloadItem item, int index, String url, String destFile) {
        this.item = item;
        this.index = index;
        this.url = url;
        this.destFile = destFile;
    }

    /**
     * Partial data goes to a sibling path with ".downloading" appended, so the destination path
     * only appears once a complete copy is renamed onto it.
     */
    private File buildTmpFile() {
        return new File(destFile + ".downloading");
    }

    private File buildDestFile() {
        return new File(destFile);
    }

    public File getFile() {
        return buildDestFile();
    }

    public boolean success() {
        return getFile().exists();
    }

    public long getDownloadSize() {
        return this.downloadSize.get();
    }

    /**
     * Asks for an unencoded body so the bytes read can be compared with Content-Length; subclasses
     * may override this, and a null or empty map adds no headers.
     */
    protected Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "identity");
        return headers;
    }

    @Override
    public String toString() {
        return "ItemTask:\ndestFile: " + destFile + "\n" + "url:" + url;
    }

    @Override
    public DownloadError call() throws Exception {
        // check if exists
        File file = buildDestFile();
        // An existing destination counts as done without any network access, and its length is
        // reported as the downloaded size.
        if (file.exists()) {
            downloadSize.set(file.length());
            Logger.info(String.format("文件[%s - 分片 - %s]已下载.", this.item.getTag(), this.index));
            return DownloadError.ERROR_NONE;
        }

        // A cancel seen after the retries wins over whatever error they returned, so a cancelled
        // item reports ERROR_CANCEL from here.
        DownloadError error = downloadWithRetry(3);
        if (item.isCancelled()) {
            return DownloadError.ERROR_CANCEL;
        }
        return error;
    }


    private DownloadError downloadWithRetry(int retryNum) {
        Retry retry = new Retry(this, retryNum);
        return retry.start();
    }


    /**
     * Runs one attempt and maps each failure to a DownloadError code rather than throwing, which
     * is what lets Retry decide whether to try again.
     */
    private DownloadError download() {

        URL downloadUrl;
        try {
            downloadUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.error("下载地址错误：" + url, e);
            return DownloadError.ERROR_URL;
        }

        HttpURLConnection connection = null;
        try {
            connection = getConnection(downloadUrl);
        } catch (TooManyRedirectsException e) {
            Logger.error("重定向次数超过阈值", e);
            return DownloadError.ERROR_SERVER_UNKNOWN_ERROR;
        } catch (IOException e) {
            Logger.error("建立连接出现IO异常", e);
            return DownloadError.ERROR_OPEN_CONNECTION;
        }

        // getConnection returns null only when it saw the cancel flag; this check handles that
        // case before the connection is used.
        if (item.isCancelled()) {
            if (connection != null) {
                connection.disconnect();
            }
            return DownloadError.ERROR_CANCEL;
        }

        try {
            return doDownloadData(connection);
        } catch (Exception e) {
            Logger.error("下载文件出现未知异常", e);
            return DownloadError.ERROR_UNKNOWN;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                }
            }
        }
    }

    private DownloadError doDownloadData(HttpURLConnection connection) {
        int responseCode;
        long contentLength;
        InputStream inputStream;
        try {
            responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Logger.warning("服务器返回文件不存在");
                return DownloadError.ERROR_FILE_NOT_FOUND;
            }

            // 200:正常后台访问， 206:断点访问
            if ((responseCode != HttpURLConnection.HTTP_PARTIAL) && (responseCode != HttpURLConnection.HTTP_OK)) {
                // Any status other than 200, 206 or 404 ends the attempt without reading the body.
                Logger.warning(String.format("服务器返回错误 [%s]", responseCode));
                return DownloadError.ERROR_SERVER_UNKNOWN_ERROR;
            }

            // A missing or unparseable length comes back as 0, and so does a real zero-byte body.
            // Both are refused because completeness is judged by comparing the bytes read with
            // this value.
            contentLength = parseContentLength(connection);
            if (contentLength == 0) {
                Logger.error("Content-Length返回错误或者未返回.");
                return DownloadError.ERROR_SERVER_UNKNOWN_ERROR;
            }

            inputStream = connection.getInputStream();

        } catch (IOException e) {
            Logger.error("建立连接出现IO异常", e);
            return DownloadError.ERROR_OPEN_CONNECTION;
        }

        File tmpFile = buildTmpFile();
        File destFile = buildDestFile();
        long readLen;
        final byte[] buf = new byte[524288];
        RandomAccessFile outputFile;

        try {
            // Every attempt writes a new temp file from offset 0; a leftover from an earlier run or
            // attempt is dropped first. No byte range is requested, so nothing is resumed.
            tmpFile.delete();
            outputFile = new RandomAccessFile(tmpFile, "rw");
            readLen = 0;
        } catch (FileNotFoundException e) {
            return DownloadError.ERROR_LOCAL_FILE_SYSYEM;
        }

        try {
            int c;
            while ((c = inputStream.read(buf)) != -1) {

                // Cancel is checked after each read and returns before that chunk is written; the
                // finally block still closes both streams.
                if (item.isCancelled()) {
                    return DownloadError.ERROR_CANCEL;
                }

                outputFile.write(buf, 0, c);
                readLen += c;
                downloadSize.set(readLen);
            }

            // file was not downloaded fully
            if (readLen != contentLength) {
                // Reached when the stream ended early or ran past the declared length. For
                // example, 1000 declared and 800 read returns ERROR_NETWORK, so Retry tries again.
                Logger.error("文件流的实际长度和申明长度不一致");
                return DownloadError.ERROR_NETWORK;
            }

            // The destination appears only here, through one rename; if the rename fails, the
            // complete temp file is left behind and the attempt fails.
            if (!tmpFile.renameTo(destFile)) {
                return DownloadError.ERROR_LOCAL_FILE_SYSYEM;
            }
            Logger.info(String.format("[%s - 分片 - %s]下载成功", this.item.getTag(), this.index));
            return DownloadError.ERROR_NONE;
        } catch (IOException e) {
            String msg = e.getMessage();
            // Out-of-space is recognised only by this text in the exception message; every other
            // IOException while copying counts as a network error.
            if ((msg != null) && msg.contains("No space left")) {
                Logger.error("本地空间不足", e);
                return DownloadError.ERROR_LOCAL_NO_SPACE;
            }

            Logger.error("网络IO错误", e);
            return DownloadError.ERROR_NETWORK;
        } finally {
            IOUtil.close(inputStream, outputFile);
        }
    }

    /**
     * Runs download() up to retryCount + 1 times: with retryCount 3, the do-while makes attempts
     * while i goes 3, 2, 1, 0, which is four in all. It stops early on success or cancel and
     * returns the last attempt's error.
     */
    public static class Retry {
        private final int retryCount;
        private final ItemTask task;

        public Retry(ItemTask task, int retryCount) {
            this.task = task;
            this.retryCount = retryCount;
        }

        public DownloadError start() {
            int i = this.retryCount;
            DownloadError error;
            do {
                error = task.download();
                if (error == DownloadError.ERROR_NONE || error == DownloadError.ERROR_CANCEL) {
                    break;
                }
                Logger.warning("下载失败：" + error);
                Logger.warning(String.format("retry(%s/%s) -> %s", i, retryCount, task));
            } while (--i >= 0);
            return error;
        }
    }

    /**
     * Follows 301, 302 and 303 by hand. Each pass opens a fresh GET with the configured timeouts
     * and getHeaders(), then reads the status. On a redirect it disconnects and starts again from
     * the Location header.
     */
    private HttpURLConnection getConnection(URL url) throws IOException {
        boolean redirected;
        int statusCode;
        HttpURLConnection connection;
        int redirects = 0;

        do {
            Logger.info("Open connection: " + url);
            connection = (HttpURLConnection) url.openConnection();
            CompatSSLFactory.ensureHttps(connection);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(DownloaderConfig.getConnectTimeout());
            connection.setReadTimeout(DownloaderConfig.getReadTimeout());
            Map<String, String> headers = getHeaders();
            if (headers != null && !headers.isEmpty()) {
                Set<String> keySet = headers.keySet();
                for (String key : keySet) {
                    if (key == null) {
                        continue;
                    }
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            statusCode = connection.getResponseCode();

            // Cancel is checked once the status is read; returning null lets download() report
            // ERROR_CANCEL.
            if (item.isCancelled()) {
                if (connection != null) {
                    connection.disconnect();
                }
                return null;
            }

            redirected = statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER;
            if (redirected) {
                String location = connection.getHeaderField("Location");
                url = new URL(location);
                redirects++;
                connection.disconnect();
            }

            // Redirects are counted after each one is followed, so with a limit of 5 the sixth
            // redirect throws. The loop ends with the first non-redirect response still open.
            if (redirects > DownloaderConfig.getMaxRedirects()) {
                throw new TooManyRedirectsException("Too many redirects: " + redirects);
            }
        } while (redirected);

        return connection;
    }

    /**
     * Prefers Content-Length; without it, takes the total after the last slash of Content-Range,
     * so "bytes 0-99/1000" gives 1000. A null connection, absent headers and unparseable values
     * such as a "*" total all yield 0.
     */
    private long parseContentLength(HttpURLConnection urlConnection) {
        if (urlConnection == null) return 0;
        try {
            String contentLengthHeader = urlConnection.getHeaderField("Content-Length");
            if (contentLengthHeader == null) {
                contentLengthHeader = urlConnection.getHeaderField("Content-Range");
                if (contentLengthHeader != null) {
                    int pos;
                    pos = contentLengthHeader.lastIndexOf("/");
                    if (pos >= 0) {
                        contentLengthHeader = contentLengthHeader.substring(pos + 1);
                    }
                }
            }
            return Long.parseLong(contentLengthHeader);
        } catch (Exception ex) {
            return 0;
        }
    }

}
