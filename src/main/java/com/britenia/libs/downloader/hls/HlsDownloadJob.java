/*
 * Plans an HLS download. It skips the work when the destination already holds data, and otherwise
 * fetches the playlist text with up to three GETs. M3u8Parser turns those lines into absolute
 * segment URLs, and one HlsSegmentTask per segment writes to dest.0, dest.1 and so on in playlist
 * order. buildTasks returns null on a fetch or parse failure and an empty list when there is
 * nothing to do. getDownloadInfo makes no probe and returns a new, empty DownloadInfo on each
 * call.
 */
package com.britenia.libs.downloader.hls;

import com.britenia.libs.downloader.CompatSSLFactory;
import com.britenia.libs.downloader.DownloadInfo;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.DownloadJob;
import com.britenia.libs.downloader.DownloaderConfig;
import com.britenia.libs.downloader.ItemTask;
import com.britenia.libs.downloader.Logger;
import com.britenia.libs.downloader.util.IOUtil;
import com.britenia.libs.downloader.util.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HlsDownloadJob extends DownloadJob {
    @Override
    protected DownloadInfo getDownloadInfo() {
        return new DownloadInfo();
    }

    @Override
    protected List<ItemTask> buildTasks(DownloadItem item) {
        String dest = item.getDest();
        File file = new File(dest);
        // Only a non-empty destination counts as done; a zero-length file is fetched again.
        if (file.exists() && file.length() > 0) {
            Logger.info("文件已经存在 " + item);
            return Lists.emptyList();
        }

        List<String> indexContent = getHlsIndexContent(item);
        // null means the index fetch failed or the index is no playlist. An empty list below means
        // nothing to download.
        if (indexContent == null) {
            return null;
        }

        // Relative segment lines are resolved against the playlist URL, item.getUrl().
        List<String> list = M3u8Parser.convert(item.getUrl(), indexContent);
        if (list == null) {
            return null;
        }
        if (list.isEmpty()) {
            return Lists.emptyList();
        }
        return buildSegmentTasks(item, list);
    }


    private List<ItemTask> buildSegmentTasks(DownloadItem item, List<String> list) {
        int size = list.size();
        List<ItemTask> tasks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Segment i goes to dest.i, so the file names keep the playlist order.
            String dest = item.getDest() + "." + i;
            ItemTask task = new HlsSegmentTask(item, list.get(i), new File(dest), i);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Tries up to three times (retry 2, 1, 0). The first 200 answer returns all lines at once;
     * other codes and I/O errors lead to another try, and null follows the third failure.
     */
    private List<String> getHlsIndexContent(DownloadItem item) {
        Logger.info("开始下载HlsIndex文件: " + item.getUrl());
        String itemUrl = item.getUrl();
        HttpURLConnection connection;
        int retry = 2;
        List<String> indexContent = new ArrayList<>();
        do {
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            connection = null;
            // drop lines left over from a failed attempt
            indexContent.clear();
            try {
                URL url = new URL(itemUrl);
                connection = (HttpURLConnection) url.openConnection();
                CompatSSLFactory.ensureHttps(connection);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(DownloaderConfig.getConnectTimeout());
                connection.setReadTimeout(DownloaderConfig.getReadTimeout());
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    // Without a charset argument, InputStreamReader decodes with the platform
                    // default charset.
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        indexContent.add(line);
                    }
                    // The finally block runs before this return completes, so the stream and
                    // connection are closed before the lines reach the caller.
                    return indexContent;
                } else {
                    Logger.info(String.format("remote file access error [%s]", responseCode));
                }
            } catch (IOException e) {
                Logger.info("fetch file info exception", e);
            } finally {
                IOUtil.close(inputStream, bufferedReader);
                try {
                    // connection is null when the URL or connection could not be made; that
                    // exception is ignored.
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
            retry--;
        } while (retry >= 0);
        return null;
    }
}
