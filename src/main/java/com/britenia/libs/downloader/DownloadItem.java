/*
 * Describes one download, made through Builder with its tag, URL, destination path and listener.
 * It also holds the run state: a cancel flag shared between threads, the start time, the bytes so
 * far and the average speed worked out from them. DownloadCenter's worker calls onStart before the
 * job runs, and DownloadCallback updates the size each polling round.
 */
package com.britenia.libs.downloader;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadItem {
    private Object tag;

    private String url;
    private String dest;
    private long downloadSize;
    private float avgSpeed;
    private DownloadListener listener;
    /**
     * Atomic so a cancel from a caller thread is seen by the worker and the part threads that poll
     * isCancelled.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private AtomicLong startTime = new AtomicLong(0);

    /**
     * One-way; nothing in the class clears the flag.
     */
    public void cancel() {
        cancelled.getAndSet(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public Object getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public String getDest() {
        return dest;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public static Builder builder() {
        return new Builder();
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * Package-private so the center's workers start items. The timestamp is set before the
     * callback, so a listener asking for speed already has a start time.
     */
    void onStart() {
        startTime.set(System.currentTimeMillis());
        DownloadCallback.doCallbackStart(this);
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    /**
     * Example: 2,048,000 bytes 4,000 ms after onStart give 2,048,000 * 1000 / 4000 = 512,000 B/s,
     * logged as 500 KB/s. A non-positive diff leaves the earlier speed in place.
     */
    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
        long now = System.currentTimeMillis();
        long diff = now - startTime.get();
        if (diff <= 0) {
            return;
        }
        avgSpeed = downloadSize * 1000f / diff;
    }

    @Override
    public String toString() {
        return String.format("%s [%s]", tag, url);
    }

    public static class Builder {
        /**
         * Builder fills one item directly, so build returns the same object each time, and setters
         * called after build still change it.
         */
        private final DownloadItem item = new DownloadItem();

        private Builder() {
        }

        public Builder tag(Object tag) {
            item.tag = tag;
            return this;
        }

        public Builder url(String url) {
            item.url = url;
            return this;
        }

        public Builder dest(String dest) {
            item.dest = dest;
            return this;
        }

        public Builder listener(DownloadListener listener) {
            item.listener = listener;
            return this;
        }

        public DownloadItem build() {
            // The listener may stay null; every callback skips it then.
            if (item.tag == null || item.url == null || item.dest == null) {
                throw new IllegalArgumentException("参数不全, name、url、dest都需要设置");
            }

            return item;
        }

    }

    /**
     * All four calls come from the DownloadCenter worker running the item, so a slow listener
     * holds up that worker.
     */
    public interface DownloadListener {
        void onStart(DownloadItem downloadItem);
        void onFinished(DownloadItem downloadItem);
        void onError(DownloadItem downloadItem, DownloadError error);
        void onProgress(DownloadItem downloadItem, float progress);
    }
}
