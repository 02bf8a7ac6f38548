/*
 * ItemTask that fetches one playlist segment from its own URL into its part file.
 */
package com.britenia.libs.downloader.hls;

import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.ItemTask;

import java.io.File;

public class HlsSegmentTask extends ItemTask {
    public HlsSegmentTask(DownloadItem item, String url, File file, int segIndex) {
        super(item, segIndex, url, file.getAbsolutePath());
    }
}
