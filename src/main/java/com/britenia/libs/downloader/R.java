package com.britenia.libs.downloader;

public final class R {

    private R() {
    }

}
