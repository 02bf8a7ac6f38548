package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Display size and dp conversion.
 */
public class ScreenUtils {

    /**
     * Real size of the default display in px.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
