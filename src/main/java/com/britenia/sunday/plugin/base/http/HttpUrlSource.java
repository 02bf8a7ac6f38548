/*
 * Callers set headers, then open(), then read through read or getInputStream, then close. Headers
 * live in a LinkedHashMap and are applied in insertion order once, inside open, so headers set
 * after open never reach that connection.
 */
package com.britenia.sunday.plugin.base.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP(S) GET with the headers set before open(); a bad URL fails in open().
 */
public class HttpUrlSource implements Closeable {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private HttpURLConnection connection;
    private InputStream inputStream;

    public HttpUrlSource(String url) {
        this.url = url;
    }

    /**
     * A null value leaves the header out.
     */
    public void setHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    public void open() throws IOException {
        // openConnection does not connect yet; a non-HTTP scheme such as file: yields a different
        // connection type and is rejected here.
        URLConnection conn = new URL(url).openConnection();
        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("not an http url: " + url);
        }
        connection = (HttpURLConnection) conn;
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // getInputStream actually connects and sends the request; for a 4xx or 5xx status
        // HttpURLConnection throws here, for example FileNotFoundException on 404.
        inputStream = connection.getInputStream();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * read requires a successful open(); before that inputStream is null.
     */
    public int read(byte[] buffer) throws IOException {
        return getInputStream().read(buffer);
    }

    /**
     * close also works after a failed open: a connection assigned before getInputStream threw is
     * still disconnected, and close exceptions on the stream are swallowed.
     */
    @Override
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            // ignore
        }
        if (connection != null) {
            connection.disconnect();
        }
    }
}
