/*
 * Full-screen menu with exit, settings, cancel and restart buttons, all handled by one onClick
 * that switches on the view tag. Exit and settings read a cached "DeviceOpsPass". When it has
 * exactly four characters they first show ExitConfirmDialog and act only on a match; otherwise
 * they act at once. Exit and restart send JSON "func" commands to the host plugin through invoke;
 * settings opens SettingActivityV3 through the host's proxy activity on the main looper. An
 * autoDismiss runnable on Worker.M closes the menu after 10 seconds. Each key event restarts that
 * timer and dismiss cancels it.
 */
package com.britenia.sunday.device.exit;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.page.SettingActivityV3;
import com.britenia.sunday.plugin.base.BaseDialog;
import com.britenia.sunday.plugin.base.DesignResource;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.Worker;

public class FullScreenExitDialog extends BaseDialog implements View.OnClickListener {

    private Button btnFsExit;
    private Button btnFsSettings;
    private Button btnFsCancel;
    private Button btnFsRestart;

    public FullScreenExitDialog(final Context context) {
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    /**
     * Same resource-redirecting wrapper as ExitConfirmDialog, so that layouts and drawables
     * resolve through one DesignResource built from the host context and plugin resources.
     */
    public FullScreenExitDialog(final Context context, int theme) {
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
        initDialog();
    }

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

        // Starts the 10000 ms idle countdown each time the dialog starts; dispatchKeyEvent
        // reschedules it and dismiss removes it.
        Worker.M.postDelayed(autoDismiss, 10000);
        if (Info.isAppInOffLineMode()) {
            Toast.makeText(DevicePlugin.i().getContext(), R.string.device_exit_offlinemode_toast, 1).show();
        }
    }

    private void initDialog() {
        int id = R.layout.device_fs_exit;
        // The vertical layout variant is used when DeviceInfo reports a vertical screen.
        if (DeviceInfo.isVerticalScreen(getContext())) {
            id = R.layout.device_fs_exit_vertical;
        }
        LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext()).inflate(id, null, false);
        setContentView(ll);
        Resources res = getContext().getResources();
        // A non-null but empty sp code shows the QR block in place of the exit text; a null or
        // non-empty code shows the text and hides the QR block.
        if (Info.getSpCode() != null && Info.getSpCode().isEmpty()) {
            ll.findViewWithTag("device_tv_exitconfirm").setVisibility(View.GONE);
            ll.findViewWithTag("device_rl_qrcode").setVisibility(View.VISIBLE);
        } else {
            ll.findViewWithTag("device_tv_exitconfirm").setVisibility(View.VISIBLE);
            ll.findViewWithTag("device_rl_qrcode").setVisibility(View.GONE);
        }
        Drawable drawable;
        // Runs after the generic branch, so for sp code "1885" it overrides that visibility. It
        // shows the QR block with its own background and QR image and sets a fixed two-line
        // slogan.
        if ("1885".equals(Info.getSpCode())) {
            ll.findViewWithTag("device_tv_exitconfirm").setVisibility(View.GONE);
            View qrBlock = ll.findViewWithTag("device_rl_qrcode");
            qrBlock.setVisibility(View.VISIBLE);

            drawable = getBkgDrawable(res, R.drawable.cxyp_bg_qrcode);
            if (null != qrBlock && null != drawable) {
                qrBlock.setBackground(drawable);
            }
            ImageView qrImage = ll.findViewWithTag("device_qrcode_iv");
            drawable = getBkgDrawable(res, R.drawable.cxyp_icon_qrcode);
            if (null != qrImage && null != drawable) {
                qrImage.setImageDrawable(drawable);
            }

            TextView slogan = ll.findViewWithTag("device_slogan_tv");
            slogan.setText("示例品牌\n随时随地掌控你的屏幕！");
        }
        // For sp code "1212", the QR block is shown with its own background, but the QR image,
        // slogan and guide inside it are hidden. Each of those three views is null-checked first.
        if ("1212".equals(Info.getSpCode())) {
            ll.findViewWithTag("device_tv_exitconfirm").setVisibility(View.GONE);
            View qrBlock = ll.findViewWithTag("device_rl_qrcode");
            qrBlock.setVisibility(View.VISIBLE);

            drawable = getBkgDrawable(res, R.drawable.pswl_bg_qrcode);
            if (null != qrBlock && null != drawable) {
                qrBlock.setBackground(drawable);
            }

            ImageView qrImage = ll.findViewWithTag("device_qrcode_iv");
            if (null != qrImage) {
                qrImage.setVisibility(View.GONE);
            }

            TextView slogan = ll.findViewWithTag("device_slogan_tv");
            if (null != slogan) {
                slogan.setVisibility(View.GONE);
            }

            TextView guide = ll.findViewWithTag("device_guide_tv");
            if (null != guide) {
                guide.setVisibility(View.GONE);
            }
        }

        // The divider may be absent from a layout variant, so both the view and the drawable are
        // null-checked.
        ImageView iv = ll.findViewWithTag("device_fs_exit_divider");
        drawable = getBkgDrawable(res, R.drawable.device_exit_spliter_shape);
        if (null != iv && null != drawable) {
            iv.setImageDrawable(drawable);
        }

        btnFsExit = ll.findViewWithTag("device_btn_fs_exit");
        btnFsSettings = ll.findViewWithTag("device_btn_fs_settings");
        btnFsCancel = ll.findViewWithTag("device_btn_fs_cancel");
        btnFsRestart = ll.findViewWithTag("device_btn_fs_restart");

        // getDrawable is called again for each button so every button gets its own Drawable
        // instance; a selector shared between views would also share its pressed or focused state
        // and its bounds.
        drawable = getBkgDrawable(res, R.drawable.exit_round_btn_selector);
        if (null != drawable) {
            btnFsExit.setBackground(drawable);
        }

        drawable = getBkgDrawable(res, R.drawable.exit_round_btn_selector);
        if (null != drawable) {
            btnFsSettings.setBackground(drawable);
        }

        drawable = getBkgDrawable(res, R.drawable.exit_round_btn_selector);
        if (null != drawable) {
            btnFsCancel.setBackground(drawable);
        }

        drawable = getBkgDrawable(res, R.drawable.exit_round_btn_selector);
        if (null != drawable) {
            btnFsRestart.setBackground(drawable);
        }

        // All four buttons share this dialog as their listener; onClick tells them apart by tag.
        btnFsExit.setOnClickListener(this);
        btnFsSettings.setOnClickListener(this);
        btnFsCancel.setOnClickListener(this);
        btnFsRestart.setOnClickListener(this);
    }

    private Drawable getBkgDrawable(Resources resource, int id)  {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resource.getDrawable(id, null);
        } else {
            return resource.getDrawable(id);
        }
    }

    /**
     * The tag is cast to String, so every clickable view wired here must carry a String tag.
     */
    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();

        // Closing first means the menu is gone before any confirm dialog, activity or host command
        // follows; a tag that matches no case just closes the menu.
        dismiss();

        switch (tag) {
            case "device_btn_fs_exit":
                exitApp();
                break;
            case "device_btn_fs_settings":
                goSoftSettings();
                break;
            case "device_btn_fs_cancel":
                dismiss();
                break;
            case "device_btn_fs_restart":
                restartApp();
                break;
        }
    }

    /**
     * Sends a "restartApp" command to the host plugin with null for the first two invoke
     * arguments.
     */
    private void restartApp() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        pluginEnv.getPluginHostApp().invoke(null,  null, "{\"func\": \"restartApp\"}");
    }

    /**
     * Public because the settings confirm listener also calls it. If the host has no proxy
     * activity class, it reports error "2031", logs, and returns without any fallback.
     */
    public void startSettingActivity() {
        String clazzName = SettingActivityV3.class.getName();

        final IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        final Class proxyActivityClazz = pluginEnv.getProxyActivityClass(null);
        if (null == proxyActivityClazz) {
            DevicePlugin.i().reportErrorLogic("2031", "proxyActivityClass为空");
            Log.e("", "proxyActivityClass is null ");
            return;
        }

        // The launch is posted to the main looper, so it runs on the UI thread whatever thread
        // calls this method.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = pluginEnv.getHostContext();
                // The intent targets the host's proxy activity; the "activityClass" and "pluginId"
                // extras say which plugin page to load.
                final Intent mIntent = new Intent(context, proxyActivityClazz);
                mIntent.putExtra("activityClass", clazzName);
                mIntent.putExtra("pluginId", DevicePlugin.i().id());
                // NEW_TASK is needed because the host context used here is not guaranteed to be an
                // Activity.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(mIntent);
                } catch (Exception e) {
                    // fail
                    DevicePlugin.i().getPluginEnv().getPluginHostApp().invoke(null, null, "{\"func\": \"settings\"}");
                }
            }
        });
    }

    /**
     * A cached password of exactly four characters makes the settings path require it. An empty
     * default or any other length skips the gate. For example, "1234" shows the confirm dialog,
     * while "" opens settings directly.
     */
    private void goSoftSettings() {
        String password = Utils.getCacheString("DeviceOpsPass", "");
        if (null != password && password.length() == 4) {
            // Built from this dialog's wrapped context after the menu has already been dismissed;
            // settings open only through the listener, on a match.
            ExitConfirmDialog confirmDialog = new ExitConfirmDialog(getContext());

            confirmDialog.setConfirmedListener(password, new ExitConfirmDialog.ExitConfirmListener() {
                @Override
                public void onConfirmed() {
                    startSettingActivity();
                }
            });
            confirmDialog.show();
        }
        else {
            startSettingActivity();
        }
    }

    /**
     * Exit follows the same four-character password rule as goSoftSettings. The host plugin is
     * fetched before the confirm dialog appears, and the listener reuses it.
     */
    private void exitApp() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin hostApp = pluginEnv.getPluginHostApp();

        final String password = Utils.getCacheString("DeviceOpsPass", "");
        if (null != password && password.length() == 4) {
            ExitConfirmDialog confirmDialog = new ExitConfirmDialog(getContext());

            confirmDialog.setConfirmedListener(password, new ExitConfirmDialog.ExitConfirmListener() {
                @Override
                public void onConfirmed() {
                    hostApp.invoke(null, null, "{\"func\": \"exitApp\"}");
                }
            });
            confirmDialog.show();
        } else {
            hostApp.invoke(null, null, "{\"func\": \"exitApp\"}");
        }
    }

    // Closes the dialog after 10 seconds without key input
    private Runnable autoDismiss = new Runnable() {
        // Fires only if no key event has rescheduled it within 10 seconds of the last post.
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * Every key event, down or up, resets the idle timer. Removing the pending callback first
     * keeps at most one autoDismiss queued.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Worker.M.removeCallbacks(autoDismiss);
        Worker.M.postDelayed(autoDismiss, 10000);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Removing the callback here stops a pending autoDismiss from firing after the menu has closed
     * by a button or by the timer itself.
     */
    @Override
    public void dismiss() {
        Worker.M.removeCallbacks(autoDismiss);
        super.dismiss();
    }
}
