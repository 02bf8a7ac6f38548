package com.britenia.sunday.plugin.base;

/**
 * Measures one interval; toString() gives the label and the elapsed milliseconds.
 */
public class StopWatch {
    private final String label;
    private long startNs;
    private long elapsedMs;

    public StopWatch(String label) {
        this.label = label;
    }

    public void start() {
        startNs = System.nanoTime();
    }

    public void stop() {
        elapsedMs = (System.nanoTime() - startNs) / 1000000;
    }

    @Override
    public String toString() {
        return label + " " + elapsedMs + "ms";
    }
}
