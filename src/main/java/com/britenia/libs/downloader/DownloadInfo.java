/*
 * Mutable holder for facts about a remote file: path, length, the Accept-Ranges value, a break
 * point and a content type. It is the return type DownloadJob declares for getDownloadInfo.
 */
package com.britenia.libs.downloader;

public class DownloadInfo {

    private String path;
    private long length;
    private String acceptRanges;
    /**
     * Stays 0 until set.
     */
    private long breakPoint = 0;
    private String contentType;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getAcceptRanges() {
        return acceptRanges;
    }

    public void setAcceptRanges(String acceptRanges) {
        this.acceptRanges = acceptRanges;
    }

    public long getBreakPoint() {
        return breakPoint;
    }

    public void setBreakPoint(long breakPoint) {
        this.breakPoint = breakPoint;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Multi-line log form. It leaves out path, and since contentType has no getter, this is the
     * only place that value is read.
     */
    @Override
    public String toString() {
        return "[\n      " + "length: " + length
                + "\n" + "acceptRanges: " + acceptRanges
                + "\n" + "  breakPoint: " + breakPoint
                + "\n" + " contentType: " + contentType
                + "\n" + "]";
    }
}
