/*
 * A singleton queue that downloads DownloadItems on two worker threads, which the constructor
 * starts. Callers put items in pendingList. Each worker blocks in tryGet until an item arrives or
 * shutdown begins, then moves the item to runningList and picks a job type from its URL. It runs
 * the job to completion, reports the result through DownloadCallback and removes the item again.
 * Both lists and the wait/notify signalling share listLock. After shutdown, every public method
 * except shutdown throws IllegalStateException, and each worker exits once its current job
 * returns.
 */
package com.britenia.libs.downloader;

import com.britenia.libs.downloader.documents.DocumentDownloadJob;
import com.britenia.libs.downloader.file.FileDownloadJob;
import com.britenia.libs.downloader.hls.HlsDownloadJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadCenter {
    /**
     * Built when the class initialises, so the first use of DownloadCenter starts the worker
     * threads.
     */
    private static final DownloadCenter I = new DownloadCenter();

    private List<DownloadItem> pendingList = new ArrayList<>();
    private List<DownloadItem> runningList = new ArrayList<>();
    private Object listLock = new Object();

    /**
     * Also sets how many worker threads the constructor starts.
     */
    private int MAX_NUMBER_OF_DOWNLOAD_FILES = 2;
    /**
     * Set only by shutdown; the public methods read it outside the lock and tryGet reads it
     * inside.
     */
    private AtomicBoolean exit = new AtomicBoolean(false);

    private DownloadCenter() {
        int threadNumber = MAX_NUMBER_OF_DOWNLOAD_FILES;
        for (int i = 0; i < threadNumber; i++) {
            Thread thread = new Thread("Downloader-" + i) {
                @Override
                public void run() {
                    doDownload();
                }
            };
            thread.start();
        }
    }

    public static DownloadCenter i() {
        return I;
    }

    /**
     * 一般在退出的时候调用
     * <p>
     * 取消所有下载，包括等待队列和正在下载的队列
     */
    public void shutdown() {
        // getAndSet lets only the first caller do the cancelling; later calls return at once.
        if (exit.getAndSet(true)) {
            return;
        }
        Logger.warning("DownloadCenter start shutdown...");
        synchronized (listLock) {
            // 取消pendingList中的任务
            pendingList.clear();
            // 取消runningList中的任务
            int size  = runningList.size();
            // Running items are only flagged here; their jobs see the flag and return
            // ERROR_CANCEL, and the later removeRunningItem finds the list already cleared.
            for (int i = 0; i < size; i++) {
                DownloadItem item = runningList.get(i);
                item.cancel();
            }
            runningList.clear();

            // Wakes every worker blocked in tryGet, so each sees exit and returns null.
            listLock.notifyAll();
        }
    }

    /**
     * Items are queued in FIFO order, and no duplicate check is made, so adding one item twice
     * queues it twice.
     */
    public void addItem(DownloadItem item) {
        if (exit.get()) {
            throw new IllegalStateException("DownloadCenter has been shutdown.");
        }

        if (item == null) {
            throw new NullPointerException("DownloadItem is null");
        }

        synchronized (listLock) {
            pendingList.add(item);
            listLock.notifyAll();
        }
    }

    public void addItems(Collection<DownloadItem> items) {
        if (exit.get()) {
            throw new IllegalStateException("DownloadCenter has been shutdown.");
        }

        if (items == null) {
            throw new NullPointerException("items is null");
        }

        synchronized (listLock) {
            pendingList.addAll(items);
            // notifyAll, because a batch may hold work for both workers.
            listLock.notifyAll();
        }
    }

    /**
     * A pending item is dropped from the queue. A running item is only flagged, so its job returns
     * ERROR_CANCEL and neither the finished nor the error callback fires.
     */
    public void cancel(DownloadItem downloadItem) {
        if (exit.get()) {
            throw new IllegalStateException("DownloadCenter has been shutdown.");
        }
        synchronized (listLock) {
            downloadItem.cancel();
            pendingList.remove(downloadItem);
            listLock.notifyAll();
        }
    }

    /**
     * 排队队列大小
     */
    public int pendingSize() {
        if (exit.get()) {
            throw new IllegalStateException("DownloadCenter has been shutdown.");
        }
        synchronized (listLock) {
            return pendingList.size();
        }
    }

    /**
     * 正在下载的任务
     */
    public int runningSize() {
        if (exit.get()) {
            throw new IllegalStateException("DownloadCenter has been shutdown.");
        }
        synchronized (listLock) {
            return runningList.size();
        }
    }

    private void addRunningItem(DownloadItem item) {
        synchronized (listLock) {
            runningList.add(item);
        }
    }

    private void removeRunningItem(DownloadItem item) {
        synchronized (listLock) {
            runningList.remove(item);
        }
    }

    /**
     * Worker loop; only a null from tryGet ends it.
     */
    private void doDownload() {

        for (;;) {
            DownloadItem item = tryGet();
            if (item == null) {
                int runningCount;
                synchronized (listLock) {
                    runningCount = runningList.size();
                }
                Logger.warning(String.format("%s shutdown, runningCount: %d", Thread.currentThread().getName(), runningCount));
                break;
            }

            // Catches a cancel that lands after tryGet released the lock.
            if (item.isCancelled()) {
                Logger.info(String.format("取消下载 %s ", item));
                continue;
            }
            // onStart stamps the start time that average-speed figures depend on, so it must run
            // before the job.
            item.onStart();
            addRunningItem(item);

            DownloadJob job = null;
            String url = item.getUrl();
            // The URL substrings are tested in order: a URL with both .m3u8 and /info.json goes to
            // HLS, and anything else falls through to a plain file download.
            if (url.contains(".m3u8") || url.contains(".M3U8")) {
                job = new HlsDownloadJob();
            } else if (url.contains("/info.json")) {
                job = new DocumentDownloadJob();
            } else {
                job = new FileDownloadJob();
            }

            DownloadError error = job.startDownload(item);

            // A cancelled download gets a log line but no listener callback.
            if (error == DownloadError.ERROR_CANCEL) {
                Logger.info("取消下载: " + item);
            } else if (error == DownloadError.ERROR_NONE) {
                DownloadCallback.doCallbackFinished(item);
            } else {
                DownloadCallback.doCallbackError(item, error);
            }

            removeRunningItem(item);

        }
    }

    /**
     * Returns the next uncancelled pending item, or null on shutdown or interrupt. The wait sits
     * under if rather than while, so after waking the method re-checks exit and emptiness. If
     * another worker took the item first, it loops round again.
     */
    private DownloadItem tryGet() {
        for (;;) {
            synchronized (listLock) {
                // A worker back from a job after shutdown must not wait, as no one notifies it.
                if (pendingList.isEmpty() && !exit.get()) {
                    try {
                        listLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }

                if (exit.get()) {
                    return null;
                }

                if (!pendingList.isEmpty()) {
                    DownloadItem item = pendingList.remove(0);
                    // Cancelled items still in the queue are thrown away, and the loop looks for
                    // another.
                    if (item.isCancelled()) {
                        Logger.info("a cancelled task, skip it.");
                        continue;
                    }
                    return item;
                }
            }
        }
    }

}
