package com.britenia.sunday.plugin.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers; only saveInputStream2File and copy throw.
 */
public class FileUtil {

    /**
     * Reads the file to EOF as UTF-8 and drops one trailing line break; null when missing or unreadable.
     */
    public static String readFileAsString(File file) {
        if (file == null) {
            return null;
        }
        try {
            String text = IOUtil.toString(new FileInputStream(file), StandardCharsets.UTF_8);
            if (text.endsWith("\n")) {
                text = text.substring(0, text.length() - (text.endsWith("\r\n") ? 2 : 1));
            }
            return text;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the string as is (UTF-8), creating parent dirs; failures are only logged.
     */
    public static void saveString2File(String content, File file) {
        OutputStream out = null;
        try {
            mkParent(file);
            out = new FileOutputStream(file);
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("FileUtil", "save file error", e);
        } finally {
            IOUtil.close(out);
        }
    }

    public static void saveInputStream2File(InputStream in, File file) throws IOException {
        mkParent(file);
        OutputStream out = new FileOutputStream(file);
        try {
            IOUtil.copy(in, out);
        } finally {
            IOUtil.close(out);
        }
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            saveInputStream2File(in, dst);
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * Deletes a file or a whole directory; null or missing is fine.
     */
    public static void delete(File file) {
        if (file == null) {
            return;
        }
        cleanDir(file);
        file.delete();
    }

    /**
     * Empties a directory and keeps it.
     */
    public static void cleanDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    public static void createNewFile(File file) {
        try {
            mkParent(file);
            file.createNewFile();
        } catch (Exception e) {
            Log.w("FileUtil", "create file error", e);
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Size in bytes, recursive for a directory; 0 when missing.
     */
    public static long getFileOrDirSize(String path) {
        return path == null ? 0 : sizeOf(new File(path));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void mkParent(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
