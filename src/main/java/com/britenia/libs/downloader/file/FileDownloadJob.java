/*
 * Plans the download of one remote file. It skips the work when the destination already holds
 * data, and otherwise probes the URL with a ranged GET to learn its length, range support and
 * content type. When ranges are supported it splits the file into 10 MB NormalFileTask parts
 * written to dest.0, dest.1 and so on; otherwise it makes one task. The probe result is kept in a
 * field and returned by getDownloadInfo, so that getter only has data after buildTasks has probed.
 */
package com.britenia.libs.downloader.file;

import com.britenia.libs.downloader.CompatSSLFactory;
import com.britenia.libs.downloader.DownloadInfo;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.DownloadJob;
import com.britenia.libs.downloader.DownloaderConfig;
import com.britenia.libs.downloader.ItemTask;
import com.britenia.libs.downloader.Logger;
import com.britenia.libs.downloader.util.Lists;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadJob extends DownloadJob {

    /**
     * Written by buildTasks: null until a probe has run, and null again after a probe that failed.
     */
    private DownloadInfo downloadInfo;

    @Override
    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    @Override
    protected List<ItemTask> buildTasks(DownloadItem item) {
        String dest = item.getDest();
        File file = new File(dest);
        // Only a non-empty destination counts as done; a zero-length file is downloaded again.
        if ( file.exists() && file.length() > 0) {
            Logger.info("文件已经存在 " + item);
            return Lists.emptyList();
        }

        downloadInfo = fetchDownloadInfo(item);
        if ( downloadInfo == null ) {
            Logger.error("获取下载文件信息失败.");
            // A null result marks a failed plan, unlike the empty list returned for an existing
            // file.
            return null;
        }
        List<ItemTask> tasks = new ArrayList<>();

        // Splitting happens only when Accept-Ranges is exactly "bytes" and the length is known. A
        // missing header, "none" or no Content-Length gives a single task.
        if ( "bytes".equals(downloadInfo.getAcceptRanges()) && downloadInfo.getLength() > 0 ) {
            long fileLen = downloadInfo.getLength();
            // split into 10 MB parts
            for(int i=0;i*10485760L < fileLen;i++) {
                long start = i*10485760L;
                // The end is exclusive and the last part is clipped to fileLen: a 26214400-byte
                // file gives [0,10485760), [10485760,20971520) and [20971520,26214400).
                long end = Math.min(start + 10485760L, fileLen);
                NormalFileTask task = buildDownloadPartTask(item, i, start, end);
                tasks.add(task);
            }
        } else {
            // One unsplit task covers the whole file, so the break point is reset to 0.
            downloadInfo.setBreakPoint(0);
            long fileLen = downloadInfo.getLength();
            // The single task still gets index 0, so it also writes to dest.0.
            ItemTask task = buildDownloadPartTask(item, 0, 0, fileLen);
            tasks.add(task);
        }

        return tasks;
    }


    private NormalFileTask buildDownloadPartTask(DownloadItem item, int i, long start, long end) {
        String dest = item.getDest();
        final File file;
        // Each part goes to dest plus its index, e.g. video.mp4.2. Parent folders are made here so
        // the task can create the file.
        file = new File(dest + "." + i);
        if (!file.exists() && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return new NormalFileTask(item, file, i, start, end);
    }

    /**
     * Makes up to three GETs (retry 2, 1, 0) and stops at the first 200 or 206 answer. Returns
     * null when every attempt fails.
     */
    private DownloadInfo fetchDownloadInfo(DownloadItem item) {
        Logger.info("开始获取下载信息: " + item);
        String itemUrl = item.getUrl();
        HttpURLConnection connection;
        int retry = 2;
        DownloadInfo result = null;
        do {
            connection = null;
            try {
                URL url = new URL(itemUrl);
                connection = (HttpURLConnection) url.openConnection();
                CompatSSLFactory.ensureHttps(connection);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(DownloaderConfig.getConnectTimeout());
                connection.setReadTimeout(DownloaderConfig.getReadTimeout());
                // Identity encoding keeps Content-Length equal to the file's own byte count. The
                // open range bytes=0- lets a server with range support answer 206.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Range", "bytes=0-");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == HttpURLConnection.HTTP_OK) {
                    DownloadInfo fileInfo = new DownloadInfo();
                    fileInfo.setPath(itemUrl);
                    String contentLengthStr = connection.getHeaderField("content-length");
                    // A missing or non-numeric Content-Length leaves the length at 0, which later
                    // rules out splitting.
                    long contentLength = 0;
                    try {
                        contentLength = Long.parseLong(contentLengthStr);
                    } catch (Exception ignored) {
                    }

                    fileInfo.setLength(contentLength);
                    String ranges = connection.getHeaderField("accept-ranges");
                    // Missing headers leave the DownloadInfo defaults as they are.
                    if (ranges != null) {
                        fileInfo.setAcceptRanges(ranges);
                    }

                    String contentType = connection.getContentType();
                    if (contentType != null) {
                        fileInfo.setContentType(contentType);
                    }

                    result = fileInfo;
                } else {
                    Logger.info(String.format("remote file access error [%s]", responseCode));
                }
            } catch (IOException e) {
                Logger.info("fetch file info exception", e);
            } finally {
                // connection is still null if new URL or openConnection threw; the resulting
                // exception is swallowed here.
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
            // The loop ends once a result is set or after the third attempt, when retry drops
            // below 0.
            retry--;
        } while (retry >= 0 && result == null);
        Logger.info("下载信息：" + result);
        return result;
    }
}
