package com.britenia.sunday.plugin.base;

/**
 * Data sizes in decimal (10^n) and binary (2^n) units, as the hidden android.util.DataUnit.
 */
public enum DataUnit {
    KILOBYTES(1000L),
    MEGABYTES(1000L * 1000),
    GIGABYTES(1000L * 1000 * 1000),
    TERABYTES(1000L * 1000 * 1000 * 1000),
    KIBIBYTES(1L << 10),
    MEBIBYTES(1L << 20),
    GIBIBYTES(1L << 30),
    TEBIBYTES(1L << 40);

    private final long bytes;

    DataUnit(long bytes) {
        this.bytes = bytes;
    }

    public long toBytes(long v) {
        return v * bytes;
    }
}
