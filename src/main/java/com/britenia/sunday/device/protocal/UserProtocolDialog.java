/*
 * Shows a full-screen consent dialog with a notice whose two bracketed titles are links that open
 * ProtocolActivity through the host's proxy activity. Agreeing dismisses the dialog and caches
 * agreeProtocol as true. Cancel or back caches it as false and asks the host to exit the app,
 * first showing ExitConfirmDialog when a four-character value is cached under DeviceOpsPass. A
 * custom movement method and next-focus ids let D-pad navigation move between the links and the
 * buttons.
 */
package com.britenia.sunday.device.protocal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.exit.ExitConfirmDialog;
import com.britenia.sunday.device.page.ProtocolActivity;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.BaseDialog;
import com.britenia.sunday.plugin.base.DesignResource;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;

public class UserProtocolDialog extends BaseDialog implements View.OnClickListener {
    /**
     * The caller's unwrapped context. It is assigned after initDialog, so it is still null while
     * the views are built.
     */
    private Context mContext;

    private TextView tvProtocal;
    private Button btnCertain;
    private Button btnCancel;

    public UserProtocolDialog(Context context) {
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    public UserProtocolDialog(Context context, int themeResId) {
        // The dialog's context returns a DesignResource built from the caller context and the
        // plugin's Resources. It is created on the first getResources call and reused after that.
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
        // Runs in the constructor, so the views and spans exist before show. It reads orientation
        // through the wrapped getContext().
        initDialog();
        this.mContext = context;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // Set on every start, so the translucent backdrop and full-screen size apply each time the
        // dialog is shown.
        ColorDrawable windowColor = new ColorDrawable(Color.parseColor("#80000000"));
        window.setBackgroundDrawable(windowColor);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.horizontalMargin = 0;
        attributes.verticalMargin = 0;
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
    }

    private void initDialog() {
        int layoutId = R.layout.dialog_user_protacal;
        if (DeviceInfo.isVerticalScreen(getContext())){
            // Portrait screens get a separate layout, which must use the same view ids.
            layoutId = R.layout.dialog_user_protacal_v;
        }
        setContentView(layoutId);

        tvProtocal = findViewById(R.id.tv_protocal);
        btnCertain = findViewById(R.id.device_btn_certain);
        btnCancel = findViewById(R.id.device_btn_cancel);

        SpannableStringBuilder result = new SpannableStringBuilder();
        String appName = AppInfo.getAppName(DevicePlugin.i().getContext());
        // Fallback name used when the app name cannot be read.
        if (appName == null) {
            appName = "知了知屏";
        }
        // The leading spaces indent each paragraph. The app name is filled in twice.
        result.append(String.format("       欢迎使用%s，我们非常重视您的个人信息和隐私保护。在您使用%s前，请仔细阅读《隐私政策》和《服务协议》，我们将严格按照经您同意的各项条款使用您的个人信息，以便为您提供更好的服务。", appName, appName));
        result.append("\n");
        result.append("       如您同意此政策与协议，请点击\"同意并继续\"开始使用我们的产品和服务，我们将尽全力保护您的个人信息安全。");

        ClickableSpan clicktextSecret = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startProtocalActivity("secret");
            }
        };
        ClickableSpan clicktextService = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startProtocalActivity("service");
            }
        };
        // 应用名长度不定，按文字定位链接位置
        String text = result.toString();
        // lastIndexOf finds the notice's own titles even if the app name contains the same text.
        // Each bracketed title is six characters, which is why the spans below end at start + 6.
        int secretStart = text.lastIndexOf("《隐私政策》");
        int serviceStart = text.lastIndexOf("《服务协议》");
        result.setSpan(clicktextSecret, secretStart, secretStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(clicktextService, serviceStart, serviceStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan secretFrontSpan = new ForegroundColorSpan(Color.parseColor("#62AAFB"));
        result.setSpan(secretFrontSpan, secretStart, secretStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan serviceFrontSpan = new ForegroundColorSpan(Color.parseColor("#62AAFB"));
        result.setSpan(serviceFrontSpan, serviceStart, serviceStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // down() always reports lost focus, so pressing D-pad down inside the text hands focus to
        // the agree button.
        MovementMethodImpl movement = MovementMethodImpl.getInstance((View view, boolean focus) -> {
            if (!focus) {
                btnCertain.requestFocus();
            }
        });
        // Setting the movement method before setText makes the TextView store the text as a
        // Spannable. The cast in onTakeFocus below relies on that.
        tvProtocal.setMovementMethod(movement);

        tvProtocal.setText(result);
        tvProtocal.setHighlightColor(Color.parseColor("#5562AAFB"));
        // Down from the text goes to the agree button, and up from either button returns to the
        // text.
        tvProtocal.setNextFocusDownId(R.id.device_btn_certain);
        movement.onTakeFocus(tvProtocal, (Spannable) tvProtocal.getText(), View.FOCUS_RIGHT);

        btnCertain.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        btnCancel.setNextFocusUpId(R.id.tv_protocal);
        btnCertain.setNextFocusUpId(R.id.tv_protocal);
    }

    @Override
    public void onClick(View v) {
        // Dispatch uses the layout tags, which must match these strings. A null tag throws in the
        // switch. Only agreeing dismisses the dialog; cancel leaves it showing, as back does, in
        // case the exit is not confirmed.
        String tag = (String) v.getTag();
        switch (tag) {
            case "device_btn_cancel":
                Utils.setCache("agreeProtocol", false);
                exitApp();
                break;
            case "device_btn_certain":
                dismiss();
                Utils.setCacheInPlugin("agreeProtocol", true);
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means holding back triggers the exit path only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Utils.setCache("agreeProtocol", false);
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitApp() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin pluginHostApp = pluginEnv.getPluginHostApp();
        String pass = Utils.getCacheString("DeviceOpsPass", "");
        if (pass != null && pass.length() == 4) {
            ExitConfirmDialog confirmDialog = new ExitConfirmDialog(getContext());
            // The host exit command is sent only from the confirm callback, after the cached value
            // is accepted.
            confirmDialog.setConfirmedListener(pass, () -> pluginHostApp.invoke(null, null, "{\"func\": \"exitApp\"}"));
            confirmDialog.show();
        }else {
            // With no four-character value cached, the exit command goes straight to the host.
            pluginHostApp.invoke(null, null,  "{\"func\": \"exitApp\"}");
        }
    }

    /**
     * A link movement method whose D-pad-down handling gives up focus instead of moving through
     * the links.
     */
    private static class MovementMethodImpl extends LinkMovementMethod {
        private final View.OnFocusChangeListener changeListener;

        public MovementMethodImpl(View.OnFocusChangeListener changeListener) {
            this.changeListener = changeListener;
        }

        @Override
        protected boolean down(TextView widget, Spannable buffer) {
            changeListener.onFocusChange(widget, false);
            widget.clearFocus();
            // Returning false leaves the key unhandled, so normal focus navigation can still use
            // it.
            return false;
        }

        /**
         * Returns a new instance on each call, unlike LinkMovementMethod.getInstance, which shares
         * one.
         */
        public static MovementMethodImpl getInstance(View.OnFocusChangeListener onFocusChangeListener) {
            return new MovementMethodImpl(onFocusChangeListener);
        }
    }

    /**
     * The key, "secret" or "service", goes to the activity as an extra. The host's proxy activity
     * is started with the target class name and plugin id. If the host gives no proxy class, an
     * error is reported and nothing opens.
     */
    public void startProtocalActivity(String key) {
        String clazzName = ProtocolActivity.class.getName();
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        Class proxyActivityClass = pluginEnv.getProxyActivityClass(null);
        if (proxyActivityClass == null) {
            DevicePlugin.i().reportErrorLogic("2031", "proxyActivityClass为空");
            Log.e("", "proxyActivityClass is null ");
            return;
        }
        // Posted to the main looper so the activity starts on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = pluginEnv.getHostContext();
                Intent mIntent = new Intent(context, proxyActivityClass);
                mIntent.putExtra("activityClass", clazzName);
                mIntent.putExtra("pluginId", DevicePlugin.i().id());
                // NEW_TASK is needed because the host context may not be an Activity.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.putExtra("key", key);
                context.startActivity(mIntent);
            }
        });
    }
}
