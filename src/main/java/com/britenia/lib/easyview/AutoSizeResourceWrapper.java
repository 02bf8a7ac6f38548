package com.britenia.lib.easyview;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resources on {@code base}'s assets whose density makes the design width fill the screen width.
 */
public class AutoSizeResourceWrapper extends Resources {
    public AutoSizeResourceWrapper(Resources base, AutoSize autoSize) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        DisplayMetrics metrics = getDisplayMetrics();
        float density = metrics.widthPixels / (float) autoSize.designSize;
        metrics.scaledDensity = density * getConfiguration().fontScale;
        metrics.density = density;
        metrics.densityDpi = Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
