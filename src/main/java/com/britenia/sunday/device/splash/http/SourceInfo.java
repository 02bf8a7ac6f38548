/*
 * Holds a request's URL and method, both fixed at construction, along with a mutable length.
 */
package com.britenia.sunday.device.splash.http;

class SourceInfo {
    public final String url;
    /**
     * Starts at Integer.MIN_VALUE until setLength stores a real value.
     */
    public long length = Integer.MIN_VALUE;
    public final String method;

    public SourceInfo(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public String getMethod() {
        return method;
    }
}
