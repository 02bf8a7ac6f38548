/*
 * Shows a centered two-button dialog and reports which button was pressed through playStatus on
 * OnPlayerDetectedListener. The constructor wraps the caller's context so resources resolve
 * through an AutoSizeResourceWrapper over the plugin's resources, picking the vertical or
 * horizontal AutoSize by screen orientation. initDialog inflates the layout from the plugin
 * resources and wires both buttons. onStart then sizes the window to 450 by 200 dp with a
 * transparent background. Either button dismisses the dialog before the listener is told the
 * result, and the first back press is swallowed, so back does not close it.
 */
package com.britenia.sunday.device.page;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.britenia.lib.easyview.AutoSize;
import com.britenia.lib.easyview.AutoSizeResourceWrapper;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.plugin.base.DeviceInfo;

public class PlayerDetectDialog extends Dialog implements View.OnClickListener {

    /**
     * Shared by every instance; each dialog picks one of the two the first time its wrapped
     * context is asked for resources.
     */
    private static  AutoSize autoSizeHorizontal = new AutoSize(1920, true);
    private static  AutoSize autoSizeVertical = new AutoSize(1500, true);
    private Button btnCancel;
    private Button btnCertain;
    private Context mContext;

    private OnPlayerDetectedListener mListener;

    public interface OnPlayerDetectedListener{
        void playStatus(boolean isPlaySuccess);
    }

    public PlayerDetectDialog(Context context) {
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    public PlayerDetectDialog(Context context, int themeId){
        // getResources builds the wrapper once per dialog and caches it, so orientation is read
        // only on that first call.
        super(new ContextWrapper(context) {
            private AutoSizeResourceWrapper mResources;
            @Override
            public Resources getResources() {
                if (mResources == null) {
                    mResources = new AutoSizeResourceWrapper(DevicePlugin.i().getResources(),
                            DeviceInfo.isVerticalScreen() ? autoSizeVertical : autoSizeHorizontal);
                }
                return mResources == null ? DevicePlugin.i().getResources() : mResources;
            }
        }, themeId);
        // initDialog runs before mContext is set; it uses only getContext() and plugin resources.
        // dp2px reads mContext later, in onStart.
        initDialog();
        mContext = context;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        // With density 2.0, 450 dp becomes 900 px and 200 dp becomes 400 px.
        params.width =  dp2px(450);
        params.height =  dp2px(200);
        params.horizontalMargin = 0f;
        params.verticalMargin = 0f;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    /**
     * dp转换PX
     */
    private int dp2px(float dpVal){
        float density = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest, e.g. 75 dp at density 1.5 gives 112.5
        // + 0.5, which becomes 113.
        return (int) (dpVal * density + 0.5f);
    }

    private void initDialog() {
        final Resources resources = DevicePlugin.i().getResources();
        // The layout is parsed from the plugin's own resources but inflated with the wrapped
        // dialog context.
        XmlResourceParser xmlParser = resources.getLayout(R.layout.dialog_player_detect);
        LinearLayout mRootView = (LinearLayout) LayoutInflater.from(getContext()).inflate(xmlParser,null,false);
        setContentView(mRootView);

        Drawable bg = getBkgDrawable(resources, R.drawable.bg_user_protocal_dialog);
        if (bg != null) {
            findViewById(R.id.bkg).setBackground(bg);
        }

        // Buttons are found by tag, not id, and onClick switches on the same tag strings, so the
        // layout's tags must match both places.
        btnCertain = mRootView.findViewWithTag("device_btn_yes");
        btnCancel = mRootView.findViewWithTag("device_btn_no");
        Drawable dw = getBkgDrawable(resources, R.drawable.device_round_btn_selector);
        if(dw != null){
            btnCertain.setBackground(dw);
        }
        // Loaded a second time rather than reusing dw, so each button gets its own Drawable object
        // for its selector state.
        Drawable dwCancel = getBkgDrawable(resources, R.drawable.device_round_btn_selector);
        if(dwCancel != null){
            btnCancel.setBackground(dwCancel);
        }
        btnCertain.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private Drawable getBkgDrawable(Resources resources, int drawableId) {
        Drawable drawable=null;
        // API 21 and later take the overload with a theme, passed as null; older levels use the
        // one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            drawable = resources.getDrawable(drawableId, null);
        }else{
            drawable = resources.getDrawable(drawableId);
        }
        return drawable;
    }

    @Override
    public void onClick(View v) {
        String tag=(String) v.getTag();
        // Dismissal comes first for either button; a tag that matches neither case just closes the
        // dialog with no callback.
        dismiss();
        switch (tag){
            case "device_btn_yes":
                if(mListener != null){
                    mListener.playStatus(true);
                }
                break;
            case "device_btn_no":
                if(mListener != null){
                    mListener.playStatus(false);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the initial back press so the dialog is not cancelled; later
        // repeats of a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With no listener set, clicks only dismiss the dialog.
     */
    public void setOnPlayerDetectedListener(OnPlayerDetectedListener listener){
        mListener = listener;
    }

}
