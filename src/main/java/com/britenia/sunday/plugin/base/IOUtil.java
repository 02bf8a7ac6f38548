package com.britenia.sunday.plugin.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers: quiet close, read to a string, copy.
 */
public class IOUtil {

    /**
     * Nulls are skipped and every close exception is swallowed.
     */
    public static void close(AutoCloseable... closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads to EOF with the default charset and closes the stream; null on failure.
     */
    public static String toString(InputStream inputStream) {
        return com.britenia.libs.downloader.util.IOUtil.toString(inputStream);
    }

    /**
     * Reads to EOF with the given charset and closes the stream; null for a null stream.
     */
    public static String toString(InputStream inputStream, Charset charset) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(inputStream, out);
            return new String(out.toByteArray(), charset);
        } finally {
            close(inputStream);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }
}
