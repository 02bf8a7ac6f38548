/*
 * Base for the download strategies: a blocking template that finishes at once if the destination
 * already exists. Otherwise it asks the subclass to split the item into ItemTasks and runs them on
 * a four-thread pool, polling and reporting progress every 500 ms. It then joins the part files in
 * list order into dest.merge and renames that to dest. The cancel flag is checked after each phase
 * and inside the copy loop, so a late cancel becomes ERROR_CANCEL. Subclasses supply buildTasks
 * and getDownloadInfo.
 */
package com.britenia.libs.downloader;

import com.britenia.libs.downloader.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class DownloadJob {

    /**
     * Caps both the pool size and the number of parts in flight at once.
     */
    protected static final int MAX_NUMBER_OF_DOWNLOAD_THREAD_PER_FILE = 4;

    /**
     * 阻塞执行
     */
    public DownloadError startDownload(DownloadItem item) {
        // 检查本地目标文件是否存在
        String dest = item.getDest();
        File file = new File(dest);
        // An existing destination counts as success with no remote check, so a file already at
        // dest is never replaced here.
        if (file.exists()) {
            return DownloadError.ERROR_NONE;
        }

        // 构建tasks
        List<ItemTask> taskList = buildTasks(item);

        // Checked before the null test, so a cancel during buildTasks reports ERROR_CANCEL rather
        // than a server error.
        if (item.isCancelled()) {
            return DownloadError.ERROR_CANCEL;
        }

        if (taskList == null) {
            Logger.warning("远程文件访问异常");
            return DownloadError.ERROR_SERVER_REMOTE_FILE;
        }

        DownloadError errorPart = downloadParts(item, taskList);

        if (item.isCancelled()) {
            return DownloadError.ERROR_CANCEL;
        }

        if (errorPart != DownloadError.ERROR_NONE) {
            return errorPart;
        }

        // Runs only once every part has reported ERROR_NONE.
        boolean fileSuccess = mergeFile(item, taskList);

        if (item.isCancelled()) {
            return DownloadError.ERROR_CANCEL;
        }

        if (fileSuccess) {
            return DownloadError.ERROR_NONE;
        }

        return DownloadError.ERROR_LOCAL_MERGE_FILE;
    }

    protected boolean mergeFile(DownloadItem item, List<ItemTask> taskList) {
        Logger.info(String.format("[%s]开始合并文件", item.getTag()));
        File destMergeFile = buildMergeFile(item);
        // A leftover .merge file is deleted and its length reset, so each merge starts from an
        // empty file.
        if (destMergeFile.exists()) {
            destMergeFile.delete();
        }

        RandomAccessFile mergeRAF = null;
        try {
            mergeRAF = new RandomAccessFile(destMergeFile, "rw");
            if (mergeRAF.length() > 0) {
                mergeRAF.setLength(0);
            }
        } catch (Exception e) {
            Logger.error("prepare file error", e);
            return false;
        }

        boolean mergeSuccess = true;
        try {
            // Parts are appended in taskList order, so buildTasks must return them in file order.
            for (ItemTask task : taskList) {
                File file = task.getFile();
                if (!mergePart(item, mergeRAF, file)) {
                    mergeSuccess = false;
                    break;
                }
            }
        } finally {
            IOUtil.close(mergeRAF);
        }

        if (!mergeSuccess) {
            Logger.info(String.format("[%s]文件合并失败", item.getTag()));
            return false;
        }

        String dest = item.getDest();
        File destFile = new File(dest);
        // The rename result is ignored; success is judged by whether dest exists afterwards.
        destMergeFile.renameTo(destFile);

        if (destFile.exists()) {
            Logger.info(String.format("[%s]文件合并完成", item.getTag()));
            return true;
        }
        Logger.info(String.format("[%s]文件合并失败", item.getTag()));
        return false;
    }

    /**
     * At most one part is submitted per round, and each round ends with a 500 ms sleep, so four
     * parts are all in flight only after about 1.5 s. The first part that fails ends the whole
     * download with its error. shutdown in finally refuses new work but does not interrupt parts
     * already running.
     */
    private DownloadError downloadParts(DownloadItem item, List<ItemTask> tasks) {
        Queue<ItemTask> taskQueue = new LinkedList<>(tasks);
        final String threadName = Thread.currentThread().getName();
        ExecutorService executor = Executors.newFixedThreadPool(MAX_NUMBER_OF_DOWNLOAD_THREAD_PER_FILE, new ThreadFactory() {

            int index = 0;

            @Override
            public Thread newThread(Runnable r) {
                // Names such as Downloader-0-Part-2 tie a part's log lines to its worker.
                return new Thread(r, String.format("%s-Part-%s", threadName, index++));
            }
        });

        List<Future> futureList = new ArrayList<>();
        try {

            boolean allTaskSubmitted = false;
            for (;;) {
                // 收集任务
                if (!allTaskSubmitted && futureList.size() < MAX_NUMBER_OF_DOWNLOAD_THREAD_PER_FILE) {
                    ItemTask task = taskQueue.poll();
                    // continue skips the sleep and goes straight to checking futures.
                    if (task == null) {
                        allTaskSubmitted = true;
                        continue;
                    }

                    Future<DownloadError> future = executor.submit(task);
                    futureList.add(future);
                }

                // 检查任务是否已取消，需要终止
                if (item.isCancelled()) {
                    return DownloadError.ERROR_CANCEL;
                }

                // 任务是否已经全部完成
                if (futureList.isEmpty()) {
                    break;
                }

                // 取出已完成的任务，并检查返回状态
                Iterator<Future> iterator = futureList.iterator();
                while (iterator.hasNext()) {
                    Future<DownloadError> future = iterator.next();
                    if (!future.isDone()) {
                        continue;
                    }
                    // Used if get() throws, unless the item has been cancelled by then.
                    DownloadError error = DownloadError.ERROR_UNKNOWN;
                    try {
                        error = future.get();
                    } catch (Exception e) {
                        if (item.isCancelled()) {
                            error = DownloadError.ERROR_CANCEL;
                        }
                    }
                    if (error != DownloadError.ERROR_NONE) {
                        return error;
                    }
                    iterator.remove();
                }

                // 回调任务进度
                DownloadCallback.doCallbackProgress(item, tasks);

                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        } finally {
            executor.shutdown();
        }

        return DownloadError.ERROR_NONE;
    }

    protected abstract List<ItemTask> buildTasks(DownloadItem item);

    protected abstract DownloadInfo getDownloadInfo();

    private File buildMergeFile(DownloadItem item) {
        String dest = item.getDest();
        return new File(dest + ".merge");
    }

    /**
     * Copies one part in 1 MB chunks, checking cancel before each write. The part file is deleted
     * only after a full copy, so a cancelled or failed copy leaves it on disk.
     */
    private static boolean  mergePart(DownloadItem item, RandomAccessFile raf, File file) {
        Logger.info(String.format("[%s]合并文件：%s", item.getTag(), file.getAbsolutePath()));

        FileInputStream fis = null;
        try {

            fis = new FileInputStream(file);

            byte[] buffer = new byte[1024 * 1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                if (item.isCancelled()) {
                    return false;
                }
                raf.write(buffer, 0, len);
            }

            // 删除part文件
            file.delete();

        } catch (IOException e) {
            Logger.error("mergePart error", e);
            return false;
        } finally {
            IOUtil.close(fis);
        }

        return true;
    }
}
