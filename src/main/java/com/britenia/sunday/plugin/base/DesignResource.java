package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resources on the plug-in's assets with the metrics and configuration of {@code base}.
 */
public class DesignResource extends Resources {
    public DesignResource(Context ctx, Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }
}
