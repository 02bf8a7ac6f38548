/*
 * Fixed downloader settings: a debug flag, at most 5 redirects, and read and connect timeouts in
 * milliseconds (60 s and 15 s).
 */
package com.britenia.libs.downloader;

public class DownloaderConfig {
    private static final boolean DEBUG_ENABLED = true;

    public static final boolean isDebugEnabled() {
        return DEBUG_ENABLED;
    }

    /**
     * 最大重定向次数
     */
    public static int getMaxRedirects() {
        return 5;
    }

    /**
     * 读取超时时间
     */
    public static int getReadTimeout() {
        return 60 * 1000; // 60 seconds
    }

    /**
     * 连接超时时间
     */
    public static int getConnectTimeout() {
        return 15 * 1000; // 15 seconds
    }
}
