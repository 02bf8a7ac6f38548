package com.britenia.lib.easyview;

/**
 * Design size in dp of one screen side; {@code baseOnWidth} picks the width, else the height.
 */
public class AutoSize {
    final int designSize;
    final boolean baseOnWidth;

    public AutoSize(int designSize, boolean baseOnWidth) {
        this.designSize = designSize;
        this.baseOnWidth = baseOnWidth;
    }
}
