/*
 * Receives package broadcasts and forwards them to the listener given at construction. Added and
 * replaced packages both trigger onAppInstall, and removed packages trigger onAppUninstall with
 * the package name. Other actions are ignored.
 */
package com.britenia.sunday.device.appmanage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * @Package com.britenia.sunday.device.appmanage
 * @Description: 应用安装信息广播接收器
 */
public class AppInstallReceiver extends BroadcastReceiver {

    /**
     * Callback set used by onReceive; installs and reinstalls share onAppInstall, which carries no
     * package name.
     */
    public interface AppInstallListener{
        /**
         * 安装
         */
        void onAppInstall();

        /**
         * 卸载
         * @param packageName
         */
        void onAppUninstall(String packageName);
    }

    /**
     * Set once by the constructor and never checked for null before use.
     */
    private AppInstallListener appInstallListener;

    public AppInstallReceiver(AppInstallListener appInstallListener){
        this.appInstallListener = appInstallListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast data is a package URI, so its scheme-specific part is the bare name, e.g.
        // "package:com.a.b" gives "com.a.b".
        String packageName = intent.getData().getSchemeSpecificPart();
        // Actions are matched against the three package constants; any other action falls through
        // with no callback.
        if(TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
            /* 应用安装 */
            appInstallListener.onAppInstall();
        }else if(TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REPLACED)){
            /* 应用覆盖安装 */
            appInstallListener.onAppInstall();
        }else if(TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED)){
            /* 应用卸载 */
            appInstallListener.onAppUninstall(packageName);
        }
    }
}
