/*
 * Full-screen password gate shown before a guarded action. It inflates the device_exit_confirm
 * layout and adds a NumberInputView into a tagged container. The confirm button compares the typed
 * number with the text passed to setConfirmedListener. A match calls the listener and then
 * dismisses; a mismatch only shows an error line and keeps the dialog open. setConfirmedListener
 * must run before the user confirms, because with a null confirmText equals returns false and
 * nothing can match. Cancelling is disabled, so only the two buttons close the dialog.
 */
package com.britenia.sunday.device.exit;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.plugin.base.BaseDialog;
import com.britenia.sunday.plugin.base.DesignResource;
import com.britenia.sunday.plugin.base.Log;

public class ExitConfirmDialog extends BaseDialog {

    /**
     * Callback run when the typed number matches; it is called before dismiss, while the dialog is
     * still showing.
     */
    public interface ExitConfirmListener {

        void onConfirmed();
    }

    private NumberInputView numberInput;
    private Button confirmExit;
    private Button cancelExit;
    private ExitConfirmListener listener;
    private ViewGroup confirmLayout;
    private TextView tvErrorTips;
    /**
     * Expected number; it stays null until setConfirmedListener is called.
     */
    private String confirmText;

    public ExitConfirmDialog(final Context context) {
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    public ExitConfirmDialog(final Context context, int theme) {
        // Wraps the caller's context so that every getResources call, including those made by
        // layout inflation and getBkgDrawable, goes through one DesignResource. That
        // DesignResource is built on first use from the host context and the plugin's resources,
        // then reused.
        super(new ContextWrapper(context) {
            private DesignResource mResources;
            @Override
            public Resources getResources() {
                if (mResources == null) {
                    mResources = new DesignResource(
                            context,
                            DevicePlugin.i().getResources());
                }
                return mResources == null ? DevicePlugin.i().getResources() : mResources;
            }
        }, theme);
        // Runs after super so the wrapped context is already in place; the whole view tree exists
        // before show is called.
        initDialog();
    }

    /**
     * Re-applied on every start: the window fills the screen with a half-transparent black
     * backdrop, and the centred layout sits on top of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#80000000"));
        window.setBackgroundDrawable(colorDrawable);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.horizontalMargin = 0;
        layoutParams.verticalMargin = 0;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }

    private void initDialog() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int id = R.layout.device_exit_confirm;
        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(getContext()).inflate(id, null, false);
        setContentView(rl);

        Resources res = getContext().getResources();

        // Views are looked up by tag. They get explicit ids below only so that the
        // focus-navigation calls have ids to point at.
        confirmLayout = rl.findViewWithTag("device_exit_confirm_layout");
        Drawable drawable = getBkgDrawable(res, R.drawable.device_exit_confirm_bkg);
        if (null != drawable) {
            confirmLayout.setBackground(drawable);
        }

        ViewGroup inputLayout = rl.findViewWithTag("device_number_input_box");
        numberInput = new NumberInputView(getContext());
        inputLayout.addView(numberInput);
        // The ids 100001, 100002 and 100003 are the targets used by the setNextFocus*Id calls
        // below; without them, D-pad focus could not be routed between these views.
        numberInput.setId(100001);

        confirmExit = rl.findViewWithTag("device_btn_confirm_exit");
        confirmExit.setId(100002);
        drawable = getBkgDrawable(res, R.drawable.device_round_btn_selector);
        if (null != drawable) {
            confirmExit.setBackground(drawable);
        }

        cancelExit = rl.findViewWithTag("device_btn_cancel_exit");
        cancelExit.setId(100003);
        drawable = getBkgDrawable(res, R.drawable.device_round_btn_selector);
        if (null != drawable) {
            cancelExit.setBackground(drawable);
        }

        tvErrorTips = rl.findViewWithTag("device_tv_error_tips");

        // 输入密码
        numberInput.requestFocus();
        // On the input, up, left and right keep focus on the input itself and down moves to the
        // confirm button; both buttons send up back to the input.
        numberInput.setNextFocusUpId(100001);
        numberInput.setNextFocusLeftId(100001);
        numberInput.setNextFocusRightId(100001);
        numberInput.setNextFocusDownId(100002);

        confirmExit.setNextFocusUpId(100001);
        cancelExit.setNextFocusUpId(100001);

        // The entered number comes from numberInput through getText; only an exact string match
        // proceeds.
        confirmExit.setOnClickListener((v)->{
            String password = getText();
            if (password.equals(confirmText)) {
                if (null != listener) {
                    listener.onConfirmed();
                }
                dismiss();
            } else {
                tvErrorTips.setText("操作密码错误");
            }
        });

        // Cancel just closes the dialog without calling the listener.
        cancelExit.setOnClickListener((v)->{
            dismiss();
        });
        setCancelable(false);
    }

    /**
     * On API 21 and newer this uses the theme-aware overload with no theme; older versions use the
     * single-argument call.
     */
    private Drawable getBkgDrawable(Resources resource, int id)  {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resource.getDrawable(id, null);
        } else {
            return resource.getDrawable(id);
        }
    }

    /**
     * Only logs each key event, then leaves handling to the default dialog behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("ExitConfirmDialog", "onKeyDown " + event);
        return super.onKeyDown(keyCode, event);
    }

    private String getText() {
        return numberInput.getCurrentNumber();
    }

    public void setConfirmedListener(String confirmText, ExitConfirmListener listener) {
        this.confirmText = confirmText;
        this.listener = listener;
    }
}
