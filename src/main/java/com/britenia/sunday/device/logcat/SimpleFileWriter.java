/*
 * Writes log lines into one file used as a ring buffer of bounded size. The first 32 bytes are a
 * header: "position: " plus 20 zero-padded digits plus two newlines (10 + 20 + 2 = 32), recording
 * where the next write goes. After every line the header is rewritten, so a later writer resumes
 * there. When the write offset passes the size limit, writing wraps back to just after the header
 * and overwrites the oldest lines.
 */
package com.britenia.sunday.device.logcat;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Numbers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleFileWriter implements Closeable {
    private static final long HEADER_LENGTH = 32L;
    /**
     * Shared by all instances: once a write fails for lack of space, every later appendLog returns
     * at once for the rest of the process.
     */
    private static AtomicBoolean diskNoSpace = new AtomicBoolean(false);
    public static final String POSITION_HEADER_KEY = "position: ";

    private RandomAccessFile writer = null;
    private final File logFile;
    private final String logFileName;
    private final long logMaxSize;

    public SimpleFileWriter(File logFile, long logMaxSize) {
        this.logFile = logFile;
        this.logFileName = logFile.getName();
        this.logMaxSize = logMaxSize;
        if (!logFile.exists()) {
            try {
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            } catch (Exception ignore) {}
        }
    }

    public boolean isOpened() {
        return writer != null && logFile.exists();
    }

    public File getOpenedFile() {
        return logFile;
    }

    public String getOpenedFileName() {
        return logFileName;
    }

    public void appendLog(String log) {
        if (diskNoSpace.get()) {
            return;
        }
        try {
            if (writer == null) {
                writer = new RandomAccessFile(logFile, "rw");

                long position = getPosition();
                // A missing or unreadable header gives 0, so writing starts at offset 32, just
                // after the header.
                writer.seek(Math.max(position, HEADER_LENGTH));
            }
            if (!logFile.exists()) {
                throw new FileNotFoundException("log file not found");
            }
            long index = writer.getFilePointer();
            // The check runs before writing, so the file can exceed the limit by one line. For
            // example, with a 3,145,728-byte limit and the pointer at 3,145,800, the next line
            // goes to offset 32.
            if (index > logMaxSize) {
                writer.seek(HEADER_LENGTH);
            }

            writer.write((log + "\n").getBytes("UTF-8"));
            // update position header.
            long filePointer = writer.getFilePointer();
            writer.seek(0);
            byte[] positionLine = String.format("position: %020d\n\n", filePointer).getBytes();
            writer.write(positionLine);
            writer.seek(filePointer);
        } catch (Exception e) {
            String errMsg = e.getMessage();
            if (errMsg != null) {
                if (errMsg.toLowerCase().contains("no space left on device")) {
                    diskNoSpace.set(true);
                }
            }
            Log.w("SimpleFileWriter", "append log failed: "+ errMsg);
            Log.w("SimpleFileWriter", "recreate log file");
            // Any failure closes and deletes the file; the next call reopens it with "rw", which
            // creates a fresh empty file.
            IOUtil.close(writer);
            logFile.delete();
            writer = null;
        }
    }

    private long getPosition() {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(logFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String positionLine = reader.readLine();
            String positionDigits =  positionLine.replace(POSITION_HEADER_KEY, "");
            return Numbers.parseLong(positionDigits, 0L);
        } catch (Exception e) {
            return 0L;
        } finally {
            IOUtil.close(inputStream);
        }
    }

    @Override
    public void close() {
        IOUtil.close(writer);
        writer = null;
    }
}
