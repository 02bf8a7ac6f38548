package com.britenia.libs;

public final class R {
    private R() {
    }
}
