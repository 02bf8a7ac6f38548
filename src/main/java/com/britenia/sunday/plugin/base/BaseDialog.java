package com.britenia.sunday.plugin.base;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the plug-in's dialogs; the subclasses pass a context resolving plug-in resources.
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
