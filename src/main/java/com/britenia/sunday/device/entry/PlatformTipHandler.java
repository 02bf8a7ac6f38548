/*
 * Finds the host's container for the top-right platform info on the main page by probing the host
 * view tree. A zero-size TextView is added through the host's IViewContainer, and the search runs
 * from the probe's grandparent. The first LinearLayout there with exactly two children, a
 * RelativeLayout then an ImageView, is taken and kept in a static field. The probe is then
 * removed.
 */
package com.britenia.sunday.device.entry;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.sunday.device.DevicePlugin;

/**
 * 右上角平台的显示。
 */
public class PlatformTipHandler {
    /*
     * 主页右上角平台信息
     */
    private static ViewGroup platformContainer;

    /**
     * The host app must implement IViewContainer; otherwise this throws AssertionError.
     */
    private static IViewContainer getContainer() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin pHost = pluginEnv.getPluginHostApp();
        if (pHost instanceof IViewContainer) {
            return (IViewContainer) pHost;
        } else {
            throw new AssertionError();
        }
    }

    public static ViewGroup getPlatformView(Context context) {
        if (null != platformContainer) {
            return platformContainer;
        }

        TextView textView = new TextView(context);
        // A zero-size rect at index 0 keeps the probe from showing while the tree is inspected.
        getContainer().addView(textView, new Rect(0, 0, 0, 0), 0);
        ViewGroup parent = (ViewGroup) textView.getParent();
        // The probe's parent must be a ViewGroup that itself sits in a ViewGroup; the header is
        // searched among that grandparent's children.
        ViewGroup root = (ViewGroup) parent.getParent();
        for (int j = 0, len = root.getChildCount(); j < len; j++) {
            View child = root.getChildAt(j);
            // The match rule is two children, a RelativeLayout first and an ImageView second; the
            // first match ends the search.
            if (child instanceof LinearLayout && ((ViewGroup) child).getChildCount() == 2) {
                View view1 = ((ViewGroup) child).getChildAt(0);
                View view2 = ((ViewGroup) child).getChildAt(1);
                if (view1 instanceof RelativeLayout && view2 instanceof ImageView) {
                    platformContainer = (ViewGroup) child;
                    break;
                }
            }
        }
        // The probe is removed whether or not a match was found.
        getContainer().removeView(textView);
        // The result is cached in a static field. When nothing matches, null is returned and the
        // next call adds another probe (removed again) and searches again.
        return platformContainer;
    }

}
