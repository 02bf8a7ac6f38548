/*
 * Turns one document page into an ItemTask, passing its page index and the destination's absolute
 * path.
 */
package com.britenia.libs.downloader.documents;

import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.ItemTask;

import java.io.File;

public class DocumentSegmentTask extends ItemTask {

    public DocumentSegmentTask(DownloadItem item, String url, File destFile, int segIndex) {
        super(item, segIndex, url, destFile.getAbsolutePath());
    }

}
