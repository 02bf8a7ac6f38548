// Stand-in for the host API com.britenia.plugin.core (not served by any registry): only the members the plug-in uses.
package com.britenia.plugin.core;

import android.graphics.Bitmap;

public interface IScreenCapture {
    void taskScreenShot(OnImageReadyCallback callback);

    interface OnImageReadyCallback {
        void onImage(int errorCode, Bitmap bitmap);
    }
}
