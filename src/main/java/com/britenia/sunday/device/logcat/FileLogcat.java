/*
 * Buffers log messages in memory and appends them to a size-capped file from a background thread.
 * Callers of log() add timestamped items to a shared list under a lock. A thread started when the
 * class loads wakes every 500 ms, moves every pending item into a local copy under the same lock,
 * and writes that copy outside the lock. The file writer is created on the first flush, in the
 * cache directory or, if the file can't be created there, in the files directory.
 */
package com.britenia.sunday.device.logcat;

import android.content.Context;
import android.util.Log;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class FileLogcat {
    private static volatile SimpleFileWriter writer;
    private static ReentrantLock lock;
    private static final List<LogItem> lines;


    static  {
        Thread logThread = new Thread("FileLogcat") {
            @Override
            public void run() {
                super.run();
                while (true) {
                    // Interrupting this thread ends the loop, so no later flushes happen.
                    try { TimeUnit.MILLISECONDS.sleep(500); } catch (InterruptedException e) {
                        return;
                    }
                    flushLog();
                }
            }
        };
        logThread.start();
        lock = new ReentrantLock();
        lines = new LinkedList<>();
    }

    private FileLogcat() {
        // make it tobe a static utility class.
    }

    private static void flushLog() {
        List<LogItem> temp = new ArrayList<>();
        try {
            // If the lock isn't taken within 500 ms, this round writes nothing and pending lines
            // wait for the next tick; unlock still runs and its exception is ignored.
            if (lock.tryLock(500, TimeUnit.MILLISECONDS)) {
                temp.addAll(lines);
                lines.clear();
            }
        } catch (Exception ex) {
            return;
        } finally {
            try {
                lock.unlock();
            } catch (Throwable ignore) {}
        }
        writeLogsToFile(temp);
    }

    public static void log(int level, String log) {
        try {
            // A message is dropped if the lock can't be taken within 200 ms.
            if (lock.tryLock(200, TimeUnit.MILLISECONDS)) {
                // Caps the backlog: once more than 1000 items are pending, all of them are dropped
                // before the new one is added.
                if (lines.size() > 1000) {
                    Log.i("FileLogcat", "clear long log cache.");
                    lines.clear();
                }
                lines.add(new LogItem(log, level, System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable ignore) {
        } finally {
            try {
                lock.unlock();
            } catch (Throwable ignore) {
            }
        }
    }

    private static void writeLogsToFile(List<LogItem> logItems) {
        if (writer == null) {
            Context context = DevicePlugin.i().getContext();
            File logDir = context.getCacheDir();
            File logFile = new File(logDir, "zlzpWebConsole.txt");
            FileUtil.createNewFile(logFile);
            if (!logFile.exists()) {
                logDir = context.getFilesDir();
                logFile = new File(logDir, "zlzpWebConsole.txt");
                FileUtil.createNewFile(logFile);
                Log.w("FileLogcat", "cache dir not valid, use file dir.");
            }
            // 1024 * 1024 * 3 = 3,145,728 bytes, past which the writer wraps back to the start of
            // its data area.
            writer = new SimpleFileWriter(logFile, 1024 * 1024 * 3);
        }
        for (LogItem item : logItems) {
            if (item == null) {
                continue;
            }
            writer.appendLog(item.toString());
        }
    }

    public static void closeFileWriter() {
        IOUtil.close(writer);
    }
}
