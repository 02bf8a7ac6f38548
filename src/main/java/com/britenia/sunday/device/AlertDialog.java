/*
 * Shows a full-screen modal alert whose title, message, custom view and up to two buttons come
 * from a Builder. The Builder fills one AlertParams object, and show() builds the dialog around it
 * and shows it. onCreate inflates the layout, and setupView hides every part whose text or view is
 * missing. onStart stretches the window over the whole screen on a translucent backdrop. The
 * dialog's context wraps the caller's, so resource lookups go through DesignResource.
 */
package com.britenia.sunday.device;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.britenia.sunday.plugin.base.BaseDialog;
import com.britenia.sunday.plugin.base.DesignResource;
import com.britenia.sunday.plugin.base.DeviceInfo;

public class AlertDialog extends BaseDialog {

    private final AlertParams params;

    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnNegative;
    private Button btnPositive;
    private ViewGroup flContent;

    /**
     * Private, so instances come only from Builder.show().
     */
    private AlertDialog(AlertParams params) {
        // The wrapper creates the DesignResource on the first getResources call and reuses it
        // afterwards, giving it the caller's context and the wrapper's default resources.
        super(new ContextWrapper(params.context) {
            private DesignResource mResources;

            @Override
            public Resources getResources() {
                if (mResources == null) {
                    mResources = new DesignResource(params.context, super.getResources());
                }
                return mResources == null ? super.getResources() : mResources;
            }
        });

        this.params = params;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window dialogWindow = getWindow();
        // Semi-transparent black fill which, with the full-screen size set below, dims everything
        // behind the centered content.
        ColorDrawable dw = new ColorDrawable(Color.parseColor("#80000000"));
        dialogWindow.setBackgroundDrawable(dw);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window covers the whole screen; the visible box gets its width separately in
        // installContent.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installContent();
    }

    private void installContent() {
        setContentView(R.layout.layout_alert);
        View llContent = findViewById(R.id.ll_content);
        //获取播放容器宽度
        Context context = getContext();
        // The minimum width is a share of the rect width, 0.8333333 in portrait and 0.625 in
        // landscape. For example, a 1080 px rect gives 675 px in landscape, and the int cast
        // truncates any fraction.
        Rect rect = DeviceInfo.getPlayerContainerRect(context);
        int contentWidth = rect.width();
        if (DeviceInfo.isVerticalScreen(context)) {
            llContent.setMinimumWidth((int) (contentWidth * 0.8333333f));
        } else {
            llContent.setMinimumWidth((int) (contentWidth * 0.625f));
        }

        tvTitle = findViewById(R.id.tv_dialog_title);
        tvMessage = findViewById(R.id.tv_dialog_message);
        btnNegative = findViewById(R.id.btn_dialog_negative);
        btnPositive = findViewById(R.id.btn_dialog_positive);
        flContent = findViewById(R.id.fl_dialog_content);

        setupView();
    }

    private void setupView() {
        // Each text part is hidden when its value is null or empty, so a dialog without a title
        // collapses instead of showing a blank row.
        if (!TextUtils.isEmpty(params.title)) {
            tvTitle.setText(params.title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(params.msg)) {
            tvMessage.setText(params.msg);
        } else {
            tvMessage.setVisibility(View.GONE);
        }

        // A custom view takes precedence, so the message is hidden even when one was set. A view
        // still held by an earlier dialog of the same builder moves to this one.
        if (params.contentView != null) {
            tvMessage.setVisibility(View.GONE);
            if (params.contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) params.contentView.getParent()).removeView(params.contentView);
            }
            flContent.addView(params.contentView);
        } else {
            flContent.setVisibility(View.GONE);
        }

        // A button shows only when its text is non-empty. The listener receives this dialog and
        // the matching BUTTON_ constant. Nothing here dismisses the dialog, and with text but no
        // listener no click handler is set at all.
        if (TextUtils.isEmpty(params.btnNegativeText)) {
            btnNegative.setVisibility(View.GONE);
        } else {
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setText(params.btnNegativeText);
            if (params.btnNegativeClickListener != null) {
                btnNegative.setOnClickListener(v -> params.btnNegativeClickListener.onClick(AlertDialog.this, DialogInterface.BUTTON_NEGATIVE));
            }
        }
        if (TextUtils.isEmpty(params.btnPositiveText)) {
            btnPositive.setVisibility(View.GONE);
        } else {
            btnPositive.setVisibility(View.VISIBLE);
            btnPositive.setText(params.btnPositiveText);
            if (params.btnPositiveClickListener != null) {
                btnPositive.setOnClickListener(v -> params.btnPositiveClickListener.onClick(AlertDialog.this, DialogInterface.BUTTON_POSITIVE));
            }
        }
    }


    /**
     * Plain holder that the Builder writes and the dialog reads in setupView; the dialog keeps it
     * by reference rather than copying it.
     */
    private static class AlertParams {

        private Context                            context;
        private String                             title;
        private String                             msg;
        public  View                               contentView;
        private String                             btnPositiveText;
        private DialogInterface.OnClickListener    btnPositiveClickListener;
        private String                             btnNegativeText;
        private DialogInterface.OnClickListener    btnNegativeClickListener;


        public AlertParams(Context context) {
            this.context = context;
        }
    }

    /**
     * Setters store values and return the same Builder for chaining. The int overloads resolve the
     * string at call time through the caller's context, so an unknown id throws there.
     */
    public static class Builder {

        private final AlertParams params;

        public Builder(Context ctx) {

            params = new AlertParams(ctx);
        }

        public Builder setTitle(int resId) {
            params.title = params.context.getString(resId);
            return this;
        }

        public Builder setTitle(String title) {
            params.title = title;
            return this;
        }

        public Builder setMessage(int resId) {
            params.msg = params.context.getString(resId);
            return this;
        }

        public Builder setMessage(String msg) {
            params.msg = msg;
            return this;
        }

        public Builder setPositiveButton(String btnText, DialogInterface.OnClickListener onClickListener) {
            params.btnPositiveText = btnText;
            params.btnPositiveClickListener = onClickListener;
            return this;
        }

        public Builder setPositiveButton(int btnTextResId, DialogInterface.OnClickListener onClickListener) {
            params.btnPositiveText = params.context.getString(btnTextResId);
            params.btnPositiveClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButton(String btnText, DialogInterface.OnClickListener onClickListener) {
            params.btnNegativeText = btnText;
            params.btnNegativeClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButton(int btnTextResId, DialogInterface.OnClickListener onClickListener) {
            params.btnNegativeText = params.context.getString(btnTextResId);
            params.btnNegativeClickListener = onClickListener;
            return this;
        }

        /**
         * Every call creates and shows a new dialog, and all of them share this one params
         * instance; a custom view shows in the newest one only.
         */
        public AlertDialog show() {
            AlertDialog alertDialog = new AlertDialog(params);
            alertDialog.show();
            return alertDialog;
        }

        /**
         * A null view clears an earlier one, and the message can then show again.
         */
        public Builder setView(View view) {
            params.contentView = view;
            return this;
        }
    }
}
