/*
 * Small stream helpers: close() shuts any number of closeables and swallows every failure, and
 * toString() drains a stream into a String through a byte buffer, then passes both streams to
 * close().
 */
package com.britenia.libs.downloader.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.Charset;

public class IOUtil {

    public static void close(Closeable... closeables) {
        if (closeables == null || closeables.length == 0) {
            return;
        }
        for (Closeable closeable : closeables) {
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
     * 直接读取流中内容
     */
    public static String toString(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = null;

        String result = null;

        try {
            byte[] buffer = new byte[65536];
            byteArrayOutputStream = new ByteArrayOutputStream();
            int len;
            // read returns -1 only at end of stream, and each pass writes just len bytes, so
            // leftover bytes from a longer earlier read never get in.
            while (-1 != (len = inputStream.read(buffer))) {
                // 将得到读取的内容写入到输出流
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            // Bytes are decoded with the platform default charset.
            result = byteArrayOutputStream.toString(Charset.defaultCharset().name());
        } catch (Exception e) {
            return null;
        } finally {
            // The caller's stream is closed here too, on success and on failure alike.
            IOUtil.close(byteArrayOutputStream, inputStream);
        }

        return result;
    }
}
