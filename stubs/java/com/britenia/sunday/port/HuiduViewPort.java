// Stand-in for the host app's HuiduViewPort (not served by any registry): a view port read from the Huidu service.
package com.britenia.sunday.port;

import android.graphics.Rect;

import cn.huidu.hwbridge.IHwService;

/** The screen rect the Huidu hardware service reports. */
public class HuiduViewPort {
    private final IHwService mHwService;

    public HuiduViewPort(IHwService hwService) {
        mHwService = hwService;
    }

    Rect getRect() {
        return new Rect(0, 0, mHwService.getScreenWidth(), mHwService.getScreenHeight());
    }
}
