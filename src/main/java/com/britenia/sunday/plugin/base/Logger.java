/*
 * Sends info-level messages to android.util.Log under a tag fixed at creation, and each getLogger
 * call returns a new instance.
 */
package com.britenia.sunday.plugin.base;

import android.util.Log;

public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    /**
     * Uses the class's simple name, without its package.
     */
    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getSimpleName());
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void i(String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

}
