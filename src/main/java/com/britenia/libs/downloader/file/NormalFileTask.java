/*
 * ItemTask for one byte range of a file, written to its own part file. It adds an HTTP Range
 * header to the inherited headers.
 */
package com.britenia.libs.downloader.file;

import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.ItemTask;

import java.io.File;
import java.util.Map;

class NormalFileTask extends ItemTask {
    private final long startIndex;
    private final long endIndex;

    NormalFileTask(DownloadItem item, File file, int segIndex, long startIndex, long endIndex) {
        super(item, segIndex, item.getUrl(), file.getAbsolutePath());
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }


    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // endIndex is exclusive but HTTP ranges are inclusive, so start 0 and end 10485760 send
        // bytes=0-10485759.
        headers.put("Range", String.format("bytes=%s-%s", startIndex, endIndex - 1));
        return headers;
    }
}
