/*
 * Lists the user-installed apps in a grid, followed by one blank entry that opens the USB
 * explorer, and shows device storage use with a clean-up hint. The package scan runs on a worker
 * thread. Its result is swapped into the adapter's list on the UI thread, and the storage display
 * is refreshed after that. Tapping an app or pressing clear-all opens the system uninstall screen.
 * The receiver, registered in onCreate and unregistered in onDestroy, reports each added package,
 * which triggers a rescan, and each removed package, which drops that entry. While clear-all is
 * on, each removal callback requests the uninstall of the next first app.
 */
package com.britenia.sunday.device.page;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.appmanage.AppInstallReceiver;
import com.britenia.sunday.device.page.adapters.AppListAdapter;
import com.britenia.sunday.device.page.adapters.BaseListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用列表
 */
public class AppListActivity extends BasePluginActivity implements AppInstallReceiver.AppInstallListener {


    /**
     * The adapter holds this same instance, so the list is only changed in place (clear, addAll,
     * remove) on the UI thread and never reassigned. After a scan its last element is the import
     * entry.
     */
    private List<BaseListAdapter.AppInfo> mApkList = new ArrayList<>();

    private GridView mApkListView;

    private AppListAdapter mAdapter;

    private TextView usedStorageText;
    private TextView totalStorageText;
    private ProgressBar storageProgress;
    private Button clearAllBtn;
    private Button returnBtn;
    private TextView tipText;

    /**
     * Keyed by package name and cleared on every rebuild, so it only holds the latest scan; the
     * uninstall callback uses it to find the entry to drop. Concurrent, as the scan fills it on a
     * background thread while the uninstall callback runs on the UI thread.
     */
    public static final Map<String, BaseListAdapter.AppInfo> localMaps = new ConcurrentHashMap<>();
    private PackageManager pm;
    /**
     * Set by clear-all. It is cleared by a single tap or when only the import entry remains, and
     * while it is true each removal callback starts the next uninstall.
     */
    private boolean isClearAll = false;
    /**
     * Reports package changes back to onAppInstall and onAppUninstall of this activity.
     */
    private AppInstallReceiver receiver = new AppInstallReceiver(this);

    /**
     * 过滤掉的包
     */
    private List<String> filterApps = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_apk_list);

        // Registered before the first scan starts, so a package change during that scan still
        // reaches a callback.
        registReceiver();

        initView();
        initData();
        initEvent();
    }

    private void registReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // The package scheme is needed because package broadcasts carry a package: data URI, and a
        // filter with only actions would not match them.
        intentFilter.addDataScheme("package");
        getSelf().registerReceiver(receiver, intentFilter);
    }


    private void initView() {

        mApkListView = findViewById(R.id.rv_apklist);
        usedStorageText = findViewById(R.id.tv_availableStorage);
        totalStorageText = findViewById(R.id.tv_totalStorage);
        storageProgress = findViewById(R.id.storage_progress);
        clearAllBtn = findViewById(R.id.btn_clearAll);
        returnBtn = findViewById(R.id.btn_return);
        tipText = findViewById(R.id.tv_tip);

        // The adapter gets mApkList itself, which is why later updates change that list and then
        // call notifyDataSetChanged.
        mAdapter = new AppListAdapter(getSelf(), mApkList, R.layout.activity_item_apkgrid);
        mApkListView.setAdapter(mAdapter);
    }


    private void initData() {
        // The setting is a comma-separated list of substrings; when it is empty, filterApps stays
        // the empty list and nothing is filtered out.
        if (!TextUtils.isEmpty(DevicePlugin.filterPackage)) {
            filterApps = Arrays.asList(DevicePlugin.filterPackage.split(","));
        }
        initInstallAppInfo();
    }

    private void initInstallAppInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initPackageInfo();

                // This is queued after the list swap that initPackageInfo posts to the same
                // main-thread queue, so when it runs mApkList already holds the new scan.
                getSelf().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing permission only produces a toast; the list is still refreshed.
                        if (!checkPermission("android.permission.GET_PACKAGE_SIZE")) {
                            Toast.makeText(getSelf().getApplicationContext(), "无法获取应用大小，请安装新版版本APK", Toast.LENGTH_SHORT).show();
                        }
                        mAdapter.notifyDataSetChanged();
                        changeStorageInfo();
                    }
                });
            }
        }).start();
    }

    /**
     * 修改内存信息显示
     */
    private void changeStorageInfo() {

        long totalStorage = Info.getDeviceStorage();
        long availableStorage = Info.getDeviceAvailStorage();
        long usedStorage = totalStorage - availableStorage;
        totalStorageText.setText("总空间" + Formatter.formatFileSize(getSelf(), totalStorage));
        usedStorageText.setText("已使用" + Formatter.formatFileSize(getSelf(), usedStorage));
        // With a total of 32 GB and 8 GB available, used is 24 GB and the bar is set to
        // (int)(24/32*100) = 75.
        storageProgress.setProgress((int) (usedStorage * 1.0f / totalStorage * 100));

        // The hint is green when formatB2MB of the free space is above 300, and red at 300 or
        // less.
        if (Info.formatB2MB(availableStorage) > 300L) {
            tipText.setText("（无需清理）");
            tipText.setTextColor(getSelf().getResources().getColor(R.color.tipGreenColorText));
        } else {
            tipText.setText("（建议清理）");
            tipText.setTextColor(getSelf().getResources().getColor(R.color.tipRedColorText));
        }
    }

    private void initEvent() {
        // 卸载应用，最后一项打开USB浏览
        mApkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The import entry is the last element. With three apps plus the entry (size 4),
                // position 3 opens the USB explorer and positions 0 to 2 start an uninstall.
                if (position == mApkList.size() - 1) {
                    DevicePlugin.i().startActivity(UsbExplorerActivity.class);
                } else {
                    dealUninstallAppByPosition(position);
                }
            }
        });

        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than one item means at least one real app is left before the import
                // entry. The list and the flag are read and set here on the UI thread; only the
                // uninstall request runs on the new thread.
                if (mApkList.size() > 1) {
                    isClearAll = true;
                    final BaseListAdapter.AppInfo first = mApkList.get(0);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dealUninstallApp(first);
                        }
                    }).start();
                }
            }
        });

        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppListActivity.this.finish();
            }
        });
    }


    private void dealUninstallAppByPosition(final int position) {
        // A single tap ends any clear-all chain, so the next removal callback will not start
        // another uninstall.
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
        // A package absent from the latest scan (a system app, a filtered app or this app) gives
        // null. Removing null leaves mApkList unchanged because it holds no nulls, but the storage
        // figures are still refreshed.
        BaseListAdapter.AppInfo appInfo = localMaps.get(packageName);
        localMaps.remove(packageName);
        mApkList.remove(appInfo);
        mAdapter.notifyDataSetChanged();
        changeStorageInfo();

        if (isClearAll) {
            // If only the import entry is left, there is nothing more to uninstall, and the chain
            // ends.
            if (mApkList.size() > 1) {
                //最后一行为导入
                dealUninstallApp(mApkList.get(0));
            } else {
                isClearAll = false;
            }
        }
    }

    public void initPackageInfo() {
        // Created lazily here. checkPermission also reads pm and relies on this step, which the
        // scan runs before any app appears in the grid.
        if (pm == null) {
            pm = getSelf().getPackageManager();
        }

        // The map is cleared before it is refilled, so packages removed since the last scan drop
        // out of it.
        localMaps.clear();

        String appPackageName = getSelf().getPackageName();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            // Only display the non-system app info
            if (!isSystemApp(packageInfo)) {
                String packageName = packageInfo.applicationInfo.packageName;

                // This activity's own package is left out of the list, so it cannot be offered for
                // uninstall.
                if (!TextUtils.equals(appPackageName, packageName)) {
                    BaseListAdapter.AppInfo appInfo = convert(pm, packageInfo);

                    if (appInfo == null) {
                        continue;
                    }

                    localMaps.put(appInfo.getPackageName(), appInfo);

                    //过滤掉指定的包
                    for (String filterKey : filterApps) {
                        // Each entry is added first and then removed on the first filter key found
                        // anywhere in its package name; for example, the key "demo" drops both
                        // "com.demo.app" and "org.demoapp".
                        if (appInfo.getPackageName().contains(filterKey)) {
                            localMaps.remove(appInfo.getPackageName());
                            break;
                        }
                    }
                }
            }
        }
        // The map's order decides the grid order, so it can differ between scans. The new list
        // is built on this background thread and swapped in on the UI thread, where the grid
        // reads it.
        final List<BaseListAdapter.AppInfo> apps = new ArrayList<>(localMaps.values());
        //最后一行加上导入入口
        apps.add(new BaseListAdapter.AppInfo());
        getSelf().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mApkList.clear();
                mApkList.addAll(apps);
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration made in onCreate.
        getSelf().unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * 判断是否有此权限
     */
    public boolean checkPermission(String permissionName) {
        // Checks the permission held by the package "com.britenia.sunday", not by the package
        // returned from getPackageName().
        return PackageManager.PERMISSION_GRANTED == pm.checkPermission(permissionName, "com.britenia.sunday");
    }

    /**
     * Label and icon are loaded synchronously through the PackageManager, and this runs on the
     * scan's worker thread.
     */
    private BaseListAdapter.AppInfo convert(PackageManager pm, PackageInfo pi) {
        BaseListAdapter.AppInfo info = new BaseListAdapter.AppInfo();
        info.setPackageName(pi.packageName);
        info.setName(pi.applicationInfo.loadLabel(pm));
        info.setIcon(pi.applicationInfo.loadIcon(pm));
        info.setApplicationInfo(pi.applicationInfo);
        return info;
    }

    /**
     * 判断 AppInfo 信息是否为系统应用
     */
    public boolean isSystemApp(PackageInfo pi) {
        // Updated system apps keep FLAG_SYSTEM, so they are hidden as well.
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * 启动卸载
     */
    public void dealUninstallApp(BaseListAdapter.AppInfo appInfo) {
        // 通过程序的包名创建URI
        Uri packageURI = Uri.parse("package:" + appInfo.getPackageName());
        // 创建Intent意图
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        // The flag is needed because the intent is started from the application context, which has
        // no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Below Android P the delete permission is not checked and the uninstall screen is
        // requested directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!checkPermission("android.permission.REQUEST_DELETE_PACKAGES")) {
                // 非Looper线程需先准备Looper才能显示Toast
                if (Looper.myLooper() == null) {
                    // Looper.loop() then runs this thread's message queue so the toast can be
                    // shown; the return below is reached only after that looper quits.
                    Looper.prepare();
                    Toast.makeText(getSelf().getApplicationContext(), "无删除应用权限，请安装最新apk" + Thread.currentThread().getName(), Toast.LENGTH_SHORT).show();
                    Looper.loop();
                } else {
                    Toast.makeText(getSelf().getApplicationContext(), "无删除应用权限，请安装最新apk" + Thread.currentThread().getName(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

        try {
            // If an exception is dropped here, no uninstall screen appears and no removal callback
            // follows, so a running clear-all chain does not advance.
            getSelf().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
        }

    }
}
