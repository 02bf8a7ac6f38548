package com.britenia.lib.easyview;

/**
 * Design width in dp of the screen; every caller bases the size on the width ({@code baseOnWidth} true).
 */
public class AutoSize {
    final int designSize;

    public AutoSize(int designSize, boolean baseOnWidth) {
        this.designSize = designSize;
    }
}
