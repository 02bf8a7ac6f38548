/*
 * Shows launchable apps in a grid and starts the tapped one. A worker-thread scan keeps every
 * package other than this app that has a launch intent. It records them in the static localMaps
 * and swaps the result into mApkList on the main thread, with non-system apps before system ones.
 * A package receiver registered in onCreate triggers a fresh scan on install and drops the removed
 * entry on uninstall. pm is set only by the scan, and checkPermission reads it.
 */
package com.britenia.sunday.device.page;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.appmanage.AppInstallReceiver;
import com.britenia.sunday.device.page.adapters.BaseListAdapter;
import com.britenia.sunday.device.page.adapters.DeskTopAdapter;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeskTopActivity extends BasePluginActivity implements
        AppInstallReceiver.AppInstallListener {

    /**
     * app列表
     */
    private GridView mApkListView;
    /**
     * 列表数据源
     */
    private DeskTopAdapter mAdapter;

    private List<BaseListAdapter.AppInfo> mApkList = new ArrayList<>();

    /**
     * Registered in onCreate and unregistered in onDestroy, so list updates stop when the page
     * closes.
     */
    private AppInstallReceiver receiver = new AppInstallReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_launcher);

        registReceiver();
        initView();
        initData();
        initEvent();
    }

    private void registReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so this scheme is needed for the filter to
        // match them.
        intentFilter.addDataScheme("package");
        getSelf().registerReceiver(receiver, intentFilter);
    }

    private void initView() {
        // 应用列表容器
        mApkListView = findViewById(R.id.rv_apklist);
        if (DeviceInfo.isVerticalScreen(getSelf())) {
            mApkListView.setNumColumns(4);
        } else {
            mApkListView.setNumColumns(8);
        }

        // mApkList is handed over here and later cleared, refilled or trimmed in place before each
        // notify.
        mAdapter = new DeskTopAdapter(getSelf(), mApkList, R.layout.activity_item_apkgrid);
        mApkListView.setAdapter(mAdapter);
    }

    private void initData() {
        initInstallAppInfo();
    }

    private void initInstallAppInfo() {
        Worker.W.post(() -> {
            initPackageInfo();
            Worker.M.post(() -> {
                // Runs after initPackageInfo on the same worker task, so pm is already set when
                // checkPermission reads it.
                boolean ret = checkPermission(Manifest.permission.GET_PACKAGE_SIZE);
                if (!ret) {
                    Toast.makeText(getSelf().getApplicationContext(), R.string.device_app_cannot_getappsize, Toast.LENGTH_SHORT).show();
                }
                mAdapter.notifyDataSetChanged();
            });
        });
    }

    private void initEvent() {
        mApkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseListAdapter.AppInfo appInfo = mApkList.get(position);
                String packageName = appInfo.getPackageName();
                // The launch intent is resolved again at click time through DevicePlugin's
                // context, not taken from the scan.
                Intent intent = DevicePlugin.i().getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                // An app disabled or without a launcher entry since that scan has none.
                if (intent == null) {
                    return;
                }
                // Started in a new task from DevicePlugin's context rather than from this
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DevicePlugin.i().getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void onAppInstall() {
        initInstallAppInfo();
    }

    @Override
    public void onAppUninstall(String packageName) {
        // An uninstalled package that was never listed gives null, and removing null from the list
        // finds nothing.
        BaseListAdapter.AppInfo appInfo = localMaps.get(packageName);
        localMaps.remove(packageName);
        mApkList.remove(appInfo);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Static and keyed by package name, separate from AppClearListActivity.localMaps. It also
     * holds system apps that have a launch intent. Concurrent, as the scan fills it on the worker
     * thread while removal events read it on the main thread.
     */
    public static final Map<String, BaseListAdapter.AppInfo> localMaps = new ConcurrentHashMap<>();

    private PackageManager pm;

    public void initPackageInfo() {
        if (pm == null) {
            pm = getSelf().getPackageManager();
        }
        // Cleared before rescanning so entries from an earlier scan do not carry over.
        localMaps.clear();
        // The new list is built here on the worker thread and swapped into the grid's list on
        // the main thread, where the grid reads it.
        final List<BaseListAdapter.AppInfo> apps = new ArrayList<>();
        ArrayList<BaseListAdapter.AppInfo> systemList = new ArrayList<>();
        String appPackageName = getSelf().getPackageName();

        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {
            String packageName = info.applicationInfo.packageName;
            if (!TextUtils.equals(appPackageName, packageName)) {
                // Label and icon are loaded before the launch-intent test, so packages without one
                // are converted and then dropped.
                BaseListAdapter.AppInfo appInfo = convert(pm, info);
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    continue;
                }
                // Only launchable packages enter the map, system ones included, so a removal event
                // can find any app shown here.
                localMaps.put(appInfo.getPackageName(), appInfo);
                if (!isSystemApp(info.applicationInfo)) {
                    apps.add(appInfo);
                } else {
                    systemList.add(appInfo);
                }
            }
        }
        // Non-system apps come first, each group in getInstalledPackages order. For example,
        // installed [S1 system, U1, S2 system without launcher, U2] gives [U1, U2, S1].
        apps.addAll(systemList);
        Worker.M.post(() -> {
            mApkList.clear();
            mApkList.addAll(apps);
            mAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onDestroy() {
        getSelf().unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 校验权限
     */
    public boolean checkPermission(String permissionName) {
        // The permission is checked for this activity's package, using pm from the scan.
        String packageName = getSelf().getPackageName();
        return (pm.checkPermission(permissionName, packageName) == PackageManager.PERMISSION_GRANTED);
    }

    private BaseListAdapter.AppInfo convert(PackageManager pm, PackageInfo info) {
        BaseListAdapter.AppInfo appInfo = new BaseListAdapter.AppInfo();

        appInfo.setPackageName(info.packageName);
        appInfo.setName(info.applicationInfo.loadLabel(pm));
        appInfo.setIcon(info.applicationInfo.loadIcon(pm));
        appInfo.setApplicationInfo(info.applicationInfo);
        return appInfo;
    }

    /**
     * 是否为系统应用
     */
    public boolean isSystemApp(ApplicationInfo info) {
        // Here the FLAG_SYSTEM bit only decides ordering, not whether an app is shown.
        int flags = info.flags;
        if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        }
        return false;
    }
}
