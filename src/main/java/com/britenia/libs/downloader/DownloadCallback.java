/*
 * Static helpers that log each lifecycle event of a DownloadItem and pass it on to the item's
 * listener, if it has one. DownloadCenter calls start, finished and error, and DownloadJob calls
 * progress once per polling round. Once the item is cancelled, finished, error and progress are
 * dropped, but start is always sent on.
 */
package com.britenia.libs.downloader;

import java.util.List;

public class DownloadCallback {

    public static void doCallbackFinished(DownloadItem downloadItem) {
        if (downloadItem.isCancelled()) {
            return;
        }
        Logger.info(String.format("[%s]下载完成 ", downloadItem.getTag()) + downloadItem);
        DownloadItem.DownloadListener listener = downloadItem.getListener();
        if (listener != null) {
            listener.onFinished(downloadItem);
        }
    }

    public static void doCallbackError(DownloadItem downloadItem, DownloadError error) {
        if (downloadItem.isCancelled()) {
            return;
        }
        Logger.info(String.format("error: [%s], name: [%s], url:[%s]", error, downloadItem.getTag(), downloadItem.getUrl()));
        DownloadItem.DownloadListener listener = downloadItem.getListener();
        if (listener != null) {
            listener.onError(downloadItem, error);
        }
    }

    public static void doCallbackStart(DownloadItem downloadItem) {
        Logger.info(String.format("[%s]开始下载 ", downloadItem.getTag()) + downloadItem);
        DownloadItem.DownloadListener listener = downloadItem.getListener();
        if (listener != null) {
            listener.onStart(downloadItem);
        }
    }

    public static void doCallbackProgress(DownloadItem downloadItem, List<? extends ItemTask> itemTasks) {
        if (downloadItem.isCancelled()) {
            return;
        }
        // Bytes are summed over all parts, but the percentage counts finished parts: with 3 of 4
        // tasks successful, progress is 3 * 100 / 4 = 75%, whatever the bytes.
        long downloadSize = 0;
        int completedCount = 0;
        for (ItemTask task : itemTasks) {
            downloadSize += task.getDownloadSize();
            if (task.success()) {
                completedCount += 1;
            }
        }
        float progress = Math.min(completedCount * 100f / itemTasks.size(), 100);
        // Setting the size also recomputes the item's average speed, which the log line below
        // reads, so this call must come first.
        downloadItem.setDownloadSize(downloadSize);
        Logger.info(String.format("[%s] progress %.02f%% speed: %.02fKB/s", downloadItem.getTag(), progress, downloadItem.getAvgSpeed() / 1024));
        DownloadItem.DownloadListener listener = downloadItem.getListener();
        if (listener != null) {
            listener.onProgress(downloadItem, progress);
        }
    }
}
