/*
 * Full-screen dialog with four rotation choices, found by the view tags "tv_left", "tv_right",
 * "tv_reverse" and "tv_default", which map to 270, 90, 180 and 0. The constructor passes
 * BaseDialog a ContextWrapper that serves plugin resources, then runs initDialog to inflate the
 * layout and register this class as the click listener for each view. A click compares its degree
 * with the cached "rotatedegree" value. If they are equal, the dialog only dismisses. Otherwise it
 * stores the new degree, dismisses, and calls Utils.killAndRestart. onStart stretches the window
 * over a translucent background.
 */
package com.britenia.sunday.device.rotate;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.plugin.base.BaseDialog;
import com.britenia.sunday.plugin.base.DesignResource;

public class RotateDegreeListDialog extends BaseDialog implements View.OnClickListener{

    /**
     * Holds the caller's original context, whereas getContext() is built on the resource-swapping
     * wrapper.
     */
    private Context mContext;
    private TextView tvLeft;
    private TextView tvRight;
    private TextView tvReverse;
    private TextView tvDefault;

    public RotateDegreeListDialog(Context context) {
        // The fullscreen, no-title theme is only the default; onStart still sizes the window
        // itself.
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    public RotateDegreeListDialog(Context context, int themeResId) {
        super(new ContextWrapper(context) {
            private DesignResource mResources;

            @Override
            public Resources getResources() {
                if (mResources == null) {
                    mResources = new DesignResource(context, DevicePlugin.i().getResources());
                }
                return mResources == null ? DevicePlugin.i().getResources() : mResources;
            }
        }, themeResId);
        mContext = context;
        initDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        // ARGB colour with alpha 0x80, giving roughly half-transparent black behind the content.
        ColorDrawable drawable = new ColorDrawable(Color.parseColor("#80000000"));
        window.setBackgroundDrawable(drawable);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.horizontalMargin = 0;
        layoutParams.verticalMargin = 0;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    private void initDialog() {
        // Makes the wrapped context create its plugin resources before inflating
        getContext().getResources();
        // Inflating with no parent means the root's layout params are not resolved against a
        // container. The cast requires the layout root to be a LinearLayout.
        LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.rotate_degree_list, null, false);
        this.setContentView(view);

        // The tag strings must match both the layout and the cases in onClick. If a tag is
        // missing, findViewWithTag gives null and the listener call below fails.
        tvLeft =  view.findViewWithTag("tv_left");
        tvRight = view.findViewWithTag("tv_right");
        tvReverse = view.findViewWithTag("tv_reverse");
        tvDefault = view.findViewWithTag("tv_default");

        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        tvReverse.setOnClickListener(this);
        tvDefault.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        // Uses the same "rotatedegree" key as PlayerRotateUtil, with 0 as the default when nothing
        // is cached.
        int degree = Utils.getCacheInt("rotatedegree", 0);
        switch (tag) {
            case "tv_left":
                // For example, if 270 is cached and the left option is tapped, the dialog closes
                // with no cache write and no restart.
                if (degree == 270) {
                    dismiss();
                    return;
                } else {
                    Utils.setCache("rotatedegree", 270);
                }
                break;
            case "tv_right":
                if (degree == 90) {
                    dismiss();
                    return;
                } else {
                    Utils.setCache("rotatedegree", 90);
                }
                break;
            case "tv_reverse":
                if (degree == 180) {
                    dismiss();
                    return;
                } else {
                    Utils.setCache("rotatedegree", 180);
                }
                break;
            case "tv_default":
                if (degree == 0) {
                    dismiss();
                    return;
                } else {
                    Utils.setCache("rotatedegree", 0);
                }
                break;
        }
        // Reached only after a new degree has been stored; the dialog is dismissed before the
        // restart is triggered.
        RotateDegreeListDialog.this.dismiss();
        Utils.killAndRestart();
    }
}
