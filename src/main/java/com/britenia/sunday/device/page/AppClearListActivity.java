/*
 * Shows the installed non-system apps in a grid with storage totals, and lets the user uninstall
 * one app or all of them. onCreate registers a package add/remove receiver. A worker-thread scan
 * then fills the static localMaps and swaps a snapshot of it into mApkList on the main thread,
 * after which the storage text is refreshed. Each uninstall opens the system delete screen. Each
 * removal callback drops the entry from both the map and the list and, while isClearAll is set,
 * starts the next uninstall. pm is set only by the scan, and checkPermission reads it.
 */
package com.britenia.sunday.device.page;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.appmanage.AppInstallReceiver;
import com.britenia.sunday.device.page.adapters.AppClearListAdapter;
import com.britenia.sunday.device.page.adapters.BaseListAdapter;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.Worker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述:  已安装应用列表页面.
 */
public class AppClearListActivity extends BasePluginActivity implements
        AppInstallReceiver.AppInstallListener {
    /**
     * app列表
     */
    private GridView mApkListView;
    /**
     * 使用空间
     */
    private TextView usedStorageText;
    /**
     * 总空间
     */
    private TextView totalStorageText;
    /**
     * 列表数据源
     */
    private AppClearListAdapter mAdapter;

    private Button clearAllBtn;
    private Button returnBtn;

    private TextView tipText;
    private TextView redTipText;

    /**
     * Edited in place (cleared, refilled, items removed) and never reassigned; in clear-all mode
     * its first element is the next app to uninstall.
     */
    private List<BaseListAdapter.AppInfo> mApkList = new ArrayList<>();

    /**
     * Set by the clear-all button; cleared when the list runs empty or when a single item is
     * clicked. While true, each removal callback chains the next uninstall.
     */
    private boolean isClearAll = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; it is built with this activity as its
     * listener.
     */
    private AppInstallReceiver receiver = new AppInstallReceiver(this);

    /**
     * Package-name fragments taken from DevicePlugin.filterPackage; stays empty when that setting
     * is empty, so no app is filtered out.
     */
    private List<String> filterApps = new ArrayList<>();

    /**
     * Static, keyed by package name, and cleared on every scan. It holds only the entries shown
     * here, which excludes system apps, this app and filtered packages. Concurrent, as the scan
     * fills it on the worker thread while removal events read it on the main thread.
     */
    public static final Map<String, BaseListAdapter.AppInfo> localMaps = new ConcurrentHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceInfo.isVerticalScreen(getSelfActivity())) {
            setContentView(R.layout.activity_layout_apk_clear_list_v);
        } else {
            setContentView(R.layout.activity_layout_apk_clear_list);
        }

        registReceiver();
        // Views must exist before initData, because the scan's main-thread callbacks use mAdapter
        // and the storage text views.
        initView();
        initData();
        initEvent();
    }

    private void registReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI as their data, so without this scheme the filter
        // would match none of them.
        intentFilter.addDataScheme("package");
        try {
            // A registration failure is only logged, and the page then loads its list without live
            // updates.
            getSelf().registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mApkListView = findViewById(R.id.rv_apklist);

        usedStorageText = findViewById(R.id.tv_usedStorage);
        totalStorageText = findViewById(R.id.tv_totalStorage);

        clearAllBtn = findViewById(R.id.btn_clearAll);
        returnBtn = findViewById(R.id.btn_return);

        tipText = findViewById(R.id.tv_tip);
        redTipText = findViewById(R.id.tv_redtip);

        // mApkList is handed to the adapter here; later updates change this same list instance and
        // then notify the adapter.
        mAdapter = new AppClearListAdapter(getSelf(), mApkList, R.layout.activity_item_apkgrid);
        mApkListView.setAdapter(mAdapter);
    }

    private void initData() {
        if (!TextUtils.isEmpty(DevicePlugin.filterPackage)) {
            // Splits on commas into a fixed-size list. For example "com.a,com.b" gives two keys,
            // and a package such as "com.a.game" is then left out of the scan because its name
            // contains "com.a".
            filterApps = Arrays.asList(DevicePlugin.filterPackage.split(","));
        }
        initInstallAppInfo();
    }

    private void initInstallAppInfo() {
        // The scan loads a label and icon for every package, so it runs on the worker thread; only
        // the follow-up post touches views.
        Worker.W.post(() -> {
            initPackageInfo();
            Worker.M.post(() -> {
                // On this path initPackageInfo has just set pm, which checkPermission needs. A
                // missing size permission only shows a toast; the list still loads.
                boolean ret = checkPermission(Manifest.permission.GET_PACKAGE_SIZE);
                if (!ret) {
                    Toast.makeText(getSelf().getApplicationContext(), R.string.device_app_cannot_getappsize, Toast.LENGTH_SHORT).show();
                }
                // Posted after the scan has posted its own list swap, then the storage figures are
                // refreshed.
                mAdapter.notifyDataSetChanged();
                changeStorageInfo();
            });
        });
    }

    private void changeStorageInfo() {
        long total = Info.getDeviceStorage();
        long available = Info.getDeviceAvailStorage();
        // Used space is total minus available. For example, a total of 16,000,000,000 with
        // 4,000,000,000 available shows 12,000,000,000 as used; Formatter.formatFileSize treats
        // both values as byte counts.
        long unavailable = total - available;

        totalStorageText.setText(getString(R.string.device_app_totalspace) +
                Formatter.formatFileSize(getSelf(), total));
        usedStorageText.setText(getString(R.string.device_app_usedspace) +
                Formatter.formatFileSize(getSelf(), unavailable));

        // Only a value above 300 from Info.formatB2MB counts as enough room; 300 or less switches
        // to the red clean-up advice.
        if (Info.formatB2MB(available) > 300) {
            tipText.setText(R.string.device_app_spaceok);
            tipText.setTextColor(getSelf().getResources().getColor(R.color.colorTextGreen));

            redTipText.setText(R.string.device_app_clean);
        } else {
            tipText.setText(R.string.device_app_cleanrecommend);
            tipText.setTextColor(getSelf().getResources().getColor(R.color.colorTextRed));

            redTipText.setText(R.string.device_app_doclean);
        }
    }

    private void initEvent() {
        mApkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dealUninstallAppByPosition(position);
            }
        });
        // Only the first app's uninstall is started here. The rest follow one by one from
        // onAppUninstall. With an empty list nothing happens and the flag stays false. The list
        // and the flag are read and set on the main thread; only the uninstall runs on the worker.
        clearAllBtn.setOnClickListener(v -> {
            if (mApkList.size() > 0) {
                isClearAll = true;
                final BaseListAdapter.AppInfo first = mApkList.get(0);
                Worker.W.post(() -> dealUninstallApp(first));
            }
        });
        returnBtn.setOnClickListener(v -> finish());
    }

    private void dealUninstallAppByPosition(int position) {
        // Tapping one item ends any clear-all chain, so the next removal callback won't start
        // another uninstall. This uninstall is started on the main thread.
        if (isClearAll) {
            isClearAll = false;
        }
        BaseListAdapter.AppInfo appInfo = mApkList.get(position);
        dealUninstallApp(appInfo);
    }


    @Override
    public void onAppInstall() {
        initInstallAppInfo();
    }

    @Override
    public void onAppUninstall(String packageName) {
        // A package never listed here, such as a system or filtered app, gives null, and removing
        // null from the list finds nothing.
        BaseListAdapter.AppInfo appInfo = localMaps.get(packageName);
        localMaps.remove(packageName);
        mApkList.remove(appInfo);
        mAdapter.notifyDataSetChanged();
        // Storage text is recomputed after each removal so the used figure drops as apps go.
        changeStorageInfo();
        // Chains clear-all. With [A, B], A's removal starts B's uninstall, and B's removal leaves
        // the list empty and clears the flag. If the user cancels a delete screen, no callback
        // arrives and the chain pauses with the flag still set.
        if (isClearAll) {
            if (mApkList.size() > 0) {
                dealUninstallApp(mApkList.get(0));
            } else {
                isClearAll = false;
            }
        }
    }


    private PackageManager pm;

    /**
     * Lists installed non-system packages except this app and any whose name contains a filter
     * entry. The list order follows the map's iteration, not install order.
     */
    public void initPackageInfo() {
        // pm is assigned only here, so checkPermission depends on a scan having started first.
        if (pm == null) {
            pm = getSelf().getPackageManager();
        }
        // Clearing the static map first keeps entries from an earlier scan, including apps removed
        // since, out of this result.
        localMaps.clear();
        String appPackageName = getSelf().getPackageName();
        // Flags 0 asks for basic package data only; each entry's applicationInfo supplies the
        // label, icon and system flag.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {
            if (isSystemApp(info)) {
                continue;
            }
            String packageName = info.applicationInfo.packageName;
            if (!TextUtils.equals(appPackageName, packageName)) {
                BaseListAdapter.AppInfo appInfo = convert(pm, info);
                if (appInfo != null) {
                    // Each candidate is put first and then removed if its name contains any filter
                    // key; the loop stops at the first match.
                    localMaps.put(appInfo.getPackageName(), appInfo);

                    for (String filterKey : filterApps) {
                        if (appInfo.getPackageName().contains(filterKey)) {
                            localMaps.remove(appInfo.getPackageName());
                            break;
                        }
                    }
                }
            }
        }
        // The list is replaced only after the whole scan, so it never shows a half-built result.
        // The new list is built here on the worker thread and swapped in on the main thread,
        // where the grid reads it.
        final List<BaseListAdapter.AppInfo> apps = new ArrayList<>(localMaps.values());
        Worker.M.post(() -> {
            mApkList.clear();
            mApkList.addAll(apps);
            mAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onDestroy() {
        try {
            getSelf().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 校验权限
     */
    public boolean checkPermission(String permissionName) {
        // The permission is checked for the package of DevicePlugin's context, using pm from the
        // scan.
        String packageName = DevicePlugin.i().getContext().getPackageName();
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
    public boolean isSystemApp(PackageInfo info) {
        // Tests the FLAG_SYSTEM bit. Updated system apps keep this flag, so they are hidden here
        // too.
        int flags = info.applicationInfo.flags;
        if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        }
        return false;
    }

    public void dealUninstallApp(BaseListAdapter.AppInfo appInfo) {
        // An ACTION_DELETE intent with a package: URI opens the system uninstall screen, where the
        // user confirms the removal.
        Uri packageURI = Uri.parse("package:" + appInfo.getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        // Started from the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android P the caller must hold REQUEST_DELETE_PACKAGES for this intent. Without it,
        // a toast naming the current thread is shown and nothing starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean ret = checkPermission(Manifest.permission.REQUEST_DELETE_PACKAGES);
            if (!ret) {
                Toast.makeText(getSelf().getApplicationContext(), "无删除应用权限，请安装最新apk" + Thread.currentThread().getName(), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // A failure to start the screen is swallowed, so no removal callback follows and a
                // clear-all chain stops here.
                getSelf().getApplicationContext().startActivity(uninstallIntent);
            } catch (Exception e) {
            }
        } else {
            try {
                getSelf().getApplicationContext().startActivity(uninstallIntent);
            } catch (Exception e) {
            }
        }
    }
}
