// Stand-in for the host API com.britenia.plugin.core (not served by any registry): only the members the plug-in uses.
package com.britenia.plugin.core;

import android.graphics.Rect;
import android.view.View;

public interface IViewContainer {
    void addView(View view, Rect bounds, int visibility);

    void removeView(View view);
}
