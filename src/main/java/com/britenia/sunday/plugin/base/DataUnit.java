package com.britenia.sunday.plugin.base;

/**
 * Data sizes in binary units (2^n bytes), as the hidden android.util.DataUnit.
 */
public enum DataUnit {
    MEBIBYTES(1L << 20);

    private final long bytes;

    DataUnit(long bytes) {
        this.bytes = bytes;
    }

    public long toBytes(long v) {
        return v * bytes;
    }
}
