package com.britenia.sunday.plugin.base;

import android.content.Context;

import com.britenia.sunday.device.DevicePlugin;

/**
 * A toast that may be shown from any thread: show() posts it to the main looper.
 */
public class Toast {
    public static final int LENGTH_SHORT = 0;

    private final Context context;
    private final CharSequence text;
    private final int duration;

    private Toast(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return new Toast(context, text, duration);
    }

    /**
     * resId is a plug-in string id, so it is resolved through the plug-in's resources.
     */
    public static Toast makeText(Context context, int resId, int duration) {
        return new Toast(context, DevicePlugin.i().getResources().getText(resId), duration);
    }

    public void show() {
        Worker.M.post(() -> android.widget.Toast.makeText(context, text, duration).show());
    }
}
