/*
 * Downloads a paged document. The item URL points at a JSON index whose "pages" names
 * DocumentParser turns into page URLs, each fetched by its own DocumentSegmentTask and saved
 * beside the item's destination as dest + "_" + name. buildTasks fetches the index and keeps it in
 * infoContent, and mergeFile later writes that text to the destination itself. On a later run,
 * isAllSegmentExists reads the saved index back and skips everything when every named page file is
 * present and non-empty.
 */
package com.britenia.libs.downloader.documents;

import android.net.Uri;
import android.text.TextUtils;

import com.britenia.libs.downloader.CompatSSLFactory;
import com.britenia.libs.downloader.DownloadInfo;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.DownloadJob;
import com.britenia.libs.downloader.DownloaderConfig;
import com.britenia.libs.downloader.ItemTask;
import com.britenia.libs.downloader.Logger;
import com.britenia.libs.downloader.util.FilenameUtils;
import com.britenia.libs.downloader.util.IOUtil;
import com.britenia.libs.downloader.util.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentDownloadJob extends DownloadJob {

    /**
     * Index text shared between buildTasks and mergeFile, so buildTasks must have fetched it
     * before mergeFile runs on the same job.
     */
    private String infoContent = null;

    @Override
    protected DownloadInfo getDownloadInfo() {
        return new DownloadInfo();
    }


    @Override
    protected List<ItemTask> buildTasks(DownloadItem item) {

        // The saved index and its page files are checked first, so a complete earlier download
        // needs no network request at all.
        if (isAllSegmentExists(item)) {
            Logger.info("文件已经存在 " + item);
            return Lists.emptyList();
        }

        infoContent = getDocumentInfoContent(item);
        // A failed or empty index fetch returns null, where the other early exits return an empty
        // list.
        if (TextUtils.isEmpty(infoContent)) {
            // 下载文件失败
            return null;
        }

        // build tasks
        List<String> images = DocumentParser.convert(item.getUrl(), infoContent);
        if (images == null || images.isEmpty()) {
            return Lists.emptyList();
        }

        // populate download sub tasks
        return buildSegmentTasks(item, images);
    }

    /**
     * The task index is the position in the URL list, so a skipped page leaves a gap rather than
     * shifting later indexes.
     */
    private List<ItemTask> buildSegmentTasks(DownloadItem item, List<String> urls) {
        int segmentCount = urls.size();
        List<ItemTask> tasks = new ArrayList<ItemTask>();
        String url;
        String name;
        String destFilename;

        // set segments
        int idx;
        for (idx = 0; idx < segmentCount; idx++) {
            url = urls.get(idx);
            name = FilenameUtils.getFilename(url);
            destFilename = item.getDest() + "_" + name;
            // A page name that resolves, after canonicalisation, into a directory other than the
            // destination's parent is skipped, so the index cannot place files elsewhere.
            if (!isInDestFolder(item.getDest(), new File(destFilename))) {
                Logger.error("分片文件名错误: " + name);
                continue;
            }

            try {
                Uri uri = Uri.parse(item.getUrl());
                // An imageProcess query parameter on the item URL is appended to every page URL,
                // followed by ",file_" and the page name; any parse failure keeps the plain URL.
                String cropStyle = uri.getQueryParameter("imageProcess");
                if (!TextUtils.isEmpty(cropStyle)) {
                    url = url + cropStyle + ",file_" + name;
                }
            } catch (Exception ex) {
            }

            ItemTask segmentTask = new DocumentSegmentTask(item, url, new File(destFilename), idx);
            tasks.add(segmentTask);
        }

        return tasks;

    }

    /**
     * Compares canonical parent directories: dest /d/a.json and file /d/a.json_p1.png share /d. A
     * file with no parent matches only a dest with none, and an IOException rejects the file.
     */
    private static boolean isInDestFolder(String dest, File file) {
        try {
            File base = new File(dest).getCanonicalFile().getParentFile();
            File parent = file.getCanonicalFile().getParentFile();
            return base == null ? parent == null : base.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Makes up to three GETs, since retries counts 2, 1, 0 after the first. A non-200 status or
     * IOException moves on to the next try, and the first 200 body is returned whole. Every pass
     * closes the stream and disconnects in finally, and null means all tries failed.
     */
    private String getDocumentInfoContent(DownloadItem item) {
        Logger.info("开始下载文档索引文件: " + item.getUrl());
        String remoteInfoUrl = item.getUrl();
        URL url;
        HttpURLConnection connection;
        InputStream inputStream;
        BufferedReader reader;
        int retries = 2;

        do {
            inputStream = null;
            connection = null;
            reader = null;
            try {
                url = new URL(remoteInfoUrl);
                connection = (HttpURLConnection) url.openConnection();
                CompatSSLFactory.ensureHttps(connection);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(DownloaderConfig.getConnectTimeout());
                connection.setReadTimeout(DownloaderConfig.getReadTimeout());

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.info(String.format("remote file access error [%s]", responseCode));
                    continue;
                }

                inputStream = connection.getInputStream();
                return IOUtil.toString(inputStream);
            } catch (IOException e) {
                Logger.info("fetch file info exception", e);
            } finally {
                IOUtil.close(inputStream, reader);

                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    // ignore
                }
            }
        } while (--retries >= 0);
        return null;
    }

    /**
     * Pages are not joined: the destination is truncated and replaced with the index text in the
     * platform default charset, which isAllSegmentExists later parses.
     */
    @Override
    protected boolean mergeFile(DownloadItem downloadItem, List<ItemTask> tasks) {

        String destFilename = downloadItem.getDest();
        File destFile = new File(destFilename);
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(destFile, "rw");
            randomAccessFile.setLength(0);

            // write info content
            randomAccessFile.write(infoContent.getBytes(Charset.defaultCharset()));

        } catch (IOException e) {
            Logger.error("save info error", e);
            // The destination is removed on failure so no partial index stays in its place.
            if (destFile.exists()) {
                destFile.delete();
            }
            return false;
        } finally {
            IOUtil.close(randomAccessFile);
        }

        return true;
    }


    /**
     * True only when the destination parses as JSON with a "pages" array and every page's file
     * dest + "_" + name exists with length above zero. A missing "pages" array or an unreadable
     * file gives false, and an empty array gives true.
     */
    private boolean isAllSegmentExists(DownloadItem item) {

        String destFilename = item.getDest();
        File destFile = new File(destFilename);
        if (!destFile.exists()) {
            return false;
        }

        // read file content, and check if the whole document is downloaded
        FileInputStream inputStream = null;
        String fileContent;
        try {
            inputStream = new FileInputStream(destFile);
            fileContent = IOUtil.toString(inputStream);
        } catch (Exception ex) {
            Logger.error("读取缓存文件错误", ex);
            return false;
        } finally {
            IOUtil.close(inputStream);
        }

        try {
            JSONObject json = new JSONObject(fileContent);
            JSONArray jsonPages = json.optJSONArray("pages");

            int idx;
            int count = jsonPages.length();
            JSONObject page;
            String name;
            File pageFile;
            for (idx = 0; idx < count; idx++) {
                page = jsonPages.optJSONObject(idx);
                name = page.optString("name");
                pageFile = new File(item.getDest() + "_" + name);
                if (!pageFile.exists() || pageFile.length() <= 0) {
                    return false;
                }
            }

            return true;

        } catch (Exception ex) {
            Logger.error("解析文件错误", ex);
            return false;
        }
    }
}
