/*
 * Drives a RecyclerView grid of setting entries. addItems replaces the DataItem list and works out
 * a line number for each position, and onBindViewHolder shows each entry's title, optional icon
 * and optional switch. A click sends the entry's action string through onItemClicked to an
 * activity launch, a dialog, a plugin call or a preference toggle. Toggles write the new value
 * through Utils, read it back into the switch, and copy it into DataItem.state so a rebind keeps
 * it. Actions with no case of their own go to handleConfig as preference keys, and storage
 * permission results reach the stored PermissionCompat only through onRequestPermissionsResult.
 */
package com.britenia.sunday.device.page.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.device.AlertDialog;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.PrefrencesConfigHelper;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.ZlzpLaunch;
import com.britenia.sunday.device.entry.PlatformSelectDialog;
import com.britenia.sunday.device.page.AboutUsActivity;
import com.britenia.sunday.device.page.AppClearListActivity;
import com.britenia.sunday.device.page.DeskTopActivity;
import com.britenia.sunday.device.page.DeviceInfoActivity;
import com.britenia.sunday.device.page.PlayerControlConfigActivity;
import com.britenia.sunday.device.page.PlayerDetectActivity;
import com.britenia.sunday.device.rotate.RotateDegreeListDialog;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.StorageUtils;
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.permission.PermissionCompat;
import com.britenia.sunday.plugin.base.plugin.PluginInvokerBuilder;
import com.britenia.sunday.plugin.base.ui.LanguageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the permission-result callback, so a host can hand it the results for the
 * external storage request.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.VH> implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Backing list; addItems replaces its whole contents and never keeps old entries alongside new
     * ones.
     */
    private final List<DataItem> mDatas = new ArrayList<>();
    /**
     * Maps adapter position to a 1-based grid line; setLineByPosition writes one entry per
     * position on each run.
     */
    private HashMap<Integer, Integer> positionAtLine = new HashMap<>();
    /**
     * Number of columns, fixed at construction from the screen orientation.
     */
    private int mSpanCount;
    /**
     * Final value of the line counter from the last setLineByPosition run.
     */
    private int mTotalLine;
    private Context mContext;
    /**
     * Null until the external storage toggle is switched on from an Activity context; kept as a
     * field so onRequestPermissionsResult can forward to it.
     */
    private PermissionCompat permissionCompat;

    public SettingAdapter(Context context) {
        mContext = context;
        // Two columns in portrait, four otherwise; every line calculation below divides by this.
        mSpanCount = DeviceInfo.isVerticalScreen(context) ? 2 : 4;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Cloning ties the inflater to mContext, so the rows use that context's theme and
        // resources.
        layoutInflater = layoutInflater.cloneInContext(mContext);
        View view;
        // View type 1 comes from DataItem.type through getItemViewType and gets the special row
        // layout; all other types share the normal one.
        if (viewType == 1) {
            view = layoutInflater.inflate(R.layout.setting_item_special_v3, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.setting_item_v3, parent, false);
        }

        return new VH(view);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        DataItem item = mDatas.get(position);
        // A null state means the entry has no switch, while true or false shows the switch in that
        // position.
        if (item.state == null) {
            holder.switchItem.setVisibility(View.GONE);
        } else {
            holder.switchItem.setVisibility(View.VISIBLE);
            holder.switchItem.setChecked(item.state);
        }
        holder.title.setText(item.title);
        if (item.icon == null) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            // The drawable is set as the view's background, not as its image content.
            holder.icon.setBackground(item.icon);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read when the click happens, not when the row was bound, so the
                // handler still finds the right item after the list changes.
                onItemClicked(holder.getAdapterPosition(), v, holder);
            }
        });
        //选中标题，使过长的标题自动滚动
        holder.title.setSelected(true);
    }


    public void onItemClicked(int position, View view, VH holder) {


        DataItem item = mDatas.get(position);
        // Each action string picks one handler; any string without a case goes to handleConfig as
        // a preference key.
        switch (item.action) {
            case "player_control_config":
                showPlayerControlConfig();    //播放器控制按键
                break;
            case "launcher_app":
                showDeskTop();  //桌面应用
                break;
            case "app_update":
                appUpdate();    //应用升级
                break;
            case "network_test":
                networkTest();    //网络测速
                break;
            case "upload_log":
                uploadLog();    //日志上传
                break;
            case "system_setting":
                openSysSettings();    //系统设置
                break;
            case "traffic_usage_page":
                openTrafficUsagePage();    //流量使用情况
                break;
            case "entrance_setting": //地址修改
                setIndexUrl();
                break;
            case "restore_entrance_setting": // 清除地址配置
                Utils.clearEntranceSetting();
                break;
            case "user_logout":    //“退出登录”
                Utils.logout(mContext);
                break;
            case "clear_app_data":    //清除启动加载数据
                Utils.clearCache(mContext);
                break;
            case "device_info":    //设备信息
                showDeviceAbout();
                break;
            case "app_manage":
                showAppManager();    //应用管理
                break;
            case "app_plugin_list":    //插件列表
                showPluginList();
                break;
            case "trigger_process_exit":    //模拟进程被杀死
                triggerProcessExit();
                break;
            case "about_more":    //关于我们
                showAboutMore();
                break;
            case "tcl_power_on_boot": //开机自启

                // Flips the stored flag, then reads it back, so the switch and the toast show what
                // Utils actually reports.
                Utils.setPowerOnBoot(!Utils.isPowerOnBoot());
                //更新数据和开关的状态
                holder.switchItem.setChecked(Utils.isPowerOnBoot());
                String msg = Utils.isPowerOnBoot() ? mContext.getString(R.string.device_setting_poweron_enabled) : mContext.getString(R.string.device_setting_poweron_disabled);
                Toast.makeText(DevicePlugin.i().getContext().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                break;
            case "rotate_screen": //旋转角度
                setRotateDegree();
                break;

            case "external_sdcard_storage":
                handleExternalSdcardStorage(holder);
                break;
            case "open_player_detect": //播放器检测
                showPlayerDetection();
                break;
            case "app_offline_mode":  //脱机模式
                // The app default is used only when no offline value is cached, both for flipping
                // the flag and for reading it back.
                boolean offlineModeDefault = AppInfo.getOfflineModeDefault(mContext);
                Utils.setInOfflineMode(!Utils.getCacheBoolean("app.offline.mode", offlineModeDefault));
                //更新数据和开关的状态
                holder.switchItem.setChecked(Utils.getCacheBoolean("app.offline.mode", offlineModeDefault));
                String offlineModeTxt = Utils.isInOfflineMode(DevicePlugin.i().getContext()) ? mContext.getString(R.string.device_setting_offlinemode_enabled) : mContext.getString(R.string.device_setting_offlinemode_disabled);
                Toast.makeText(DevicePlugin.i().getContext().getApplicationContext(), offlineModeTxt, Toast.LENGTH_SHORT).show();

                break;
            case "time_on_off":
                // An unset time on/off flag counts as true, so the first click turns it off.
                Utils.setUseTimeOnOff(!Utils.getCacheBoolean("time.on.off", true));
                //更新数据和开关的状态 bind it for update switch
                holder.switchItem.setChecked(Utils.getCacheBoolean("time.on.off", true));
                String msgTime = Utils.isUseTimeOnOff() ? mContext.getString(R.string.device_setting_timing_enabled) : mContext.getString(R.string.device_setting_timing_disabled);
                Toast.makeText(DevicePlugin.i().getContext().getApplicationContext(), msgTime, Toast.LENGTH_SHORT).show();
                break;
            case "app_feature_bootstart":
                Utils.setFastBoot(!Utils.isFastBoot());
                //更新数据和开关的状态
                holder.switchItem.setChecked(Utils.isFastBoot());
                // Runs after the fast boot flag changes, so the call sees the new value.
                Utils.appBootStart();
                String msgBootStart = Utils.isFastBoot() ? mContext.getString(R.string.device_setting_fastboot_enabled) : mContext.getString(R.string.device_setting_fastboot_disabled);
                Toast.makeText(DevicePlugin.i().getContext().getApplicationContext(), msgBootStart, Toast.LENGTH_SHORT).show();
                break;
            case "bootlaunch_assistant":  //开机自启-启动助手
                Context context = DevicePlugin.i().getContext().getApplicationContext();
                final String packName = "com.britenia.zlrtc";
                // When the helper app is already installed, the method returns here and skips the
                // state sync at the end.
                final boolean isInstall = ZlzpLaunch.checkAppInstalled(context, packName);
                if (isInstall) {
                    Toast.makeText(context, "启动助手已安装", Toast.LENGTH_SHORT).show();
                    return;
                }
                String prefix = AppInfo.getHostPrefix();

                JSONObject obj = new JSONObject();
                try {
                    obj.put("package", "com.britenia.zlrtc");
                    // The download URL is the host prefix followed by a fixed path to the package
                    // file.
                    obj.put("url", prefix + "/customconfig/apks/com.britenia.zlrtc.apk");
                } catch (JSONException e) {
                }
                // The JSON config passes the package name and URL to ZlzpLaunch.installByConfig.
                ZlzpLaunch.installByConfig(context, obj.toString(), null);
                break;

            default:
                // Actions with no case here are treated as preference keys.
                handleConfig(item.action, holder);
                break;
        }
        // The item keeps the switch's new state, so a rebind shows it.
        if (item.state != null) {
            item.state = holder.switchItem.isChecked();
        }
    }


    /**
     * Turning storage off needs no permission, but turning it on needs the storage permissions and
     * a detected external card; either change ends with a process restart.
     */
    private void handleExternalSdcardStorage(final VH holder) {
        final Context applicationContext = DevicePlugin.i().getContext().getApplicationContext();
        final boolean sdcardStorage = Utils.getCacheBoolean("sdcard_storage", false);
        // Already on, so this branch only switches it off and restarts.
        if (sdcardStorage) {
            Utils.setSdcardStorage(!sdcardStorage);
            holder.switchItem.setChecked(Utils.getCacheBoolean("sdcard_storage", false));
            Toast.makeText(applicationContext, String.format("%s外部存储", Utils.isSdcardStorage(mContext) ? "开启" : "关闭"), Toast.LENGTH_SHORT).show();
            Utils.killAndRestart();
            return;
        }
        // PermissionCompat needs an Activity, so a plain context only gets an error toast.
        if (mContext instanceof Activity) {
            permissionCompat = new PermissionCompat((Activity) mContext, new PermissionCompat.OnRequestPermissionsResultCallback() {
                @Override
                public void onRequestPermissionsGranted() {
                    // Without a detected card the flag stays off even though permission was
                    // granted.
                    if (StorageUtils.getExternalSdCardDir(mContext) == null) {
                        Toast.makeText(applicationContext, "未检测到外部存储", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Utils.setSdcardStorage(!Utils.getCacheBoolean("sdcard_storage", false));
                    holder.switchItem.setChecked(Utils.getCacheBoolean("sdcard_storage", false));
                    Toast.makeText(applicationContext, String.format("%s外部存储", Utils.isSdcardStorage(mContext) ? "开启" : "关闭"), Toast.LENGTH_SHORT).show();
                    // The process restarts right after the flag is written.
                    Utils.killAndRestart();
                }

                @Override
                public void onRequestPermissionsDenied(String[] denyPermissions) {
                    Log.i("SettingAdapter", "onRequestPermissionsDenied: " + denyPermissions);
                    Toast.makeText(applicationContext, "请求权限失败，点击按钮重新授权", Toast.LENGTH_SHORT).show();
                }
            });

            String[] checkPermissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            // If either permission can only be granted from the system settings page, the dialog
            // opens instead of a runtime request.
            for (int i = 0; i < checkPermissions.length; i++) {
                if (permissionCompat.needShowSettingGrantPage(checkPermissions[i])) {
                    showPermissionRequestDialog(mContext);
                    return;
                }
            }
            // Both permissions are asked for together; the result arrives through
            // onRequestPermissionsResult and then the callbacks above.
            permissionCompat.requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            Toast.makeText(applicationContext, "系统错误", Toast.LENGTH_SHORT).show();

        }
    }

    private void showPermissionRequestDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("权限申请")
                .setMessage("使用外部存储需要使用系统存储权限，请在设置界面授予权限。")
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.cancel();
                })
                .setPositiveButton("去授权", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        // A new-task flag is needed when the starting context is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DevicePlugin.i().getContext().startActivity(intent);
                    } catch (Exception e) {
                        Log.i("SettingAdapter", "打开系统应用详情页面失败,打开系统设置页面");
                        // Falls back to the general settings screen if the details page cannot be
                        // opened.
                        openSysSettings();
                    }
                })
                .show();
    }


    /**
     * 打开播放器控制界面
     */
    private void showPlayerControlConfig() {
        DevicePlugin.i().startActivity(PlayerControlConfigActivity.class);

    }

    private void setRotateDegree() {
        showRotateDegreeDialog();

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Scans the whole list on each call, so callers in loops pay a full pass every time.
     */
    public int getItemCountByType(int type) {
        int count = 0;
        for (DataItem item : mDatas) {
            if (item.getType() == type) {
                count++;
            }
        }
        return count;
    }


    public void setLineByPosition() {
        //Filling type 1 items
        int mixLayoutCurrentLine = 1;
        int mixLine = getMixLayoutLine();

        // Example: four columns and six type-1 entries give a remainder of 2 and a totalRemSpanNum
        // of (4 - 2) * 4 = 8.
        int type1RemNum = getItemCountByType(1) % mSpanCount;//对齐后剩余span数量
        int totalRemSpanNum = (mSpanCount - type1RemNum) * 4;

        for (int i = 0; i < mDatas.size(); i++) {
            // Before the mixed line, the counter moves forward at each multiple of the span count,
            // before the entry is recorded.
            if (mixLayoutCurrentLine < mixLine) {
                //混合布局行数
                if (i % mSpanCount == 0) {
                    mixLayoutCurrentLine++;
                }
            } else if (mixLayoutCurrentLine == mixLine) {
                if (i - (mixLine - 1) * mSpanCount >= totalRemSpanNum + type1RemNum) {
                    mixLayoutCurrentLine++;
                }
                // On the mixed line the last entry is the one where i + 1 equals totalRemSpanNum
                // plus the type-1 count; with the numbers above that is i = 13.
                if (i + 1 == totalRemSpanNum + getItemCountByType(1)) {
                    positionAtLine.put(i, mixLayoutCurrentLine);
                    mixLayoutCurrentLine++;
                    continue;
                }
            } else if (mixLayoutCurrentLine > mixLine) {
                // After the mixed line, an entry closes a line every span-count entries, counting
                // from just after that last mixed-line entry.
                if ((i - totalRemSpanNum - getItemCountByType(1) + 1) % mSpanCount == 0) {
                    positionAtLine.put(i, mixLayoutCurrentLine);
                    mixLayoutCurrentLine++;
                    continue;
                }
            }
            positionAtLine.put(i, mixLayoutCurrentLine);
        }
        // The counter has already moved past the last line that was closed, so this is the line
        // number the next entry would get.
        mTotalLine = mixLayoutCurrentLine;
    }

    /**
     * Only valid after setLineByPosition has run on a list that includes this position; if the map
     * has no entry, unboxing the null throws.
     */
    public int getLineByPosition(int position) {
        return positionAtLine.get(position);
    }

    public int getTotalLine() {
        return mTotalLine;
    }

    /**
     * @return 混合布局所在行，没有混合布局时返回-1
     */
    public int getMixLayoutLine() {
        // Returns -1 when the type-1 entries fill whole rows. Otherwise it returns the row of
        // their last entry: six entries over four columns give (6 - 1) / 4 + 1 = 2.
        if (getItemCountByType(1) % mSpanCount == 0) {
            return -1;
        } else {
            return (getItemCountByType(1) - 1) / mSpanCount + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        DataItem item = mDatas.get(position);
        return item.getType();
    }

    public void addItems(List<DataItem> items) {
        // Null or empty input is ignored and leaves the current items shown.
        if (items == null || items.isEmpty()) {
            return;
        }

        mDatas.clear();
        mDatas.addAll(items);
        // Lines are computed before the notify, so layout code that calls getLineByPosition sees
        // the new numbering.
        setLineByPosition();

        notifyDataSetChanged();
    }

    public int getSpanCount() {
        return mSpanCount;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //转交权限请求结果
        if (permissionCompat != null) {
            permissionCompat.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each holder replaces the switch's thumb and track with this module's drawables; from API 21
     * the overload that takes a theme is called with a null theme.
     */
    public static class VH extends RecyclerView.ViewHolder {
        public final TextView title;
        public final ImageView icon;
        public final Switch switchItem;

        public VH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            icon = itemView.findViewById(R.id.iv_icon);
            Resources res = itemView.getResources();
            Drawable drawableThumb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableThumb = res.getDrawable(R.drawable.switch_thumb, null);
            } else {
                drawableThumb = res.getDrawable(R.drawable.switch_thumb);
            }
            Drawable drawableTrack;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableTrack = res.getDrawable(R.drawable.switch_track, null);
            } else {
                drawableTrack = res.getDrawable(R.drawable.switch_track);
            }
            switchItem = itemView.findViewById(R.id.switch_item);
            switchItem.setThumbDrawable(drawableThumb);
            switchItem.setTrackDrawable(drawableTrack);
        }
    }

    /**
     * One setting entry. The action string picks the click behaviour, state decides whether a
     * switch shows and what it shows, and type picks the layout and the grid placement.
     */
    public static class DataItem {
        public int index;
        public String title;
        public Drawable icon;

        public String action;
        /**
         * Boxed so that null can mean no switch; onItemClicked overwrites it with the switch state
         * after handling the click.
         */
        public Boolean state;
        public int type;


        public DataItem(int index, String title, Drawable icon, String action, int type) {
            this.index = index;
            this.title = title;
            this.icon = icon;
            this.action = action;
            this.type = type;
        }

        public DataItem(int index, String title, Drawable icon, String action) {
            this.index = index;
            this.title = title;
            this.icon = icon;
            this.action = action;
            this.type = 0;
        }


        /**
         * This constructor leaves type at Java's default of 0, so switch entries always use the
         * normal layout.
         */
        public DataItem(int index, String title, Drawable icon,
                        String action, Boolean state) {
            this.index = index;
            this.title = title;
            this.icon = icon;
            this.action = action;
            this.state = state;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public int getIndex() {
            return index;
        }

        public int getType() {
            return type;
        }
    }

    private void showDeskTop() {
        DevicePlugin.i().startActivity(DeskTopActivity.class);
    }

    /**
     * On devices that either DeviceInfo vendor check matches, it tries the system manager app
     * first. It falls back to the built-in app list if there is no launch intent or the launch
     * throws.
     */
    private void showAppManager() {

        if (DeviceInfo.isXiaomiDevice() || DeviceInfo.isRedmiDevice()) {
            try {
                Context context = DevicePlugin.i().getContext();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.xiaomi.mitv.tvmanager");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    DevicePlugin.i().startActivity(AppClearListActivity.class);
                }
            } catch (Exception e) {
                DevicePlugin.i().startActivity(AppClearListActivity.class);
            }
        } else {
            DevicePlugin.i().startActivity(AppClearListActivity.class);
        }

    }

    private void showDeviceAbout() {
        DevicePlugin.i().startActivity(DeviceInfoActivity.class);
    }

    private void showAboutMore() {
        DevicePlugin.i().startActivity(AboutUsActivity.class);
    }

    private void showPlayerDetection() {
        DevicePlugin.i().startActivity(PlayerDetectActivity.class);
    }


    private void appUpdate() {
        // Calls startMainPage on the plugin found by id; a false result means the call did not go
        // through, and a toast says so.
        boolean ret = PluginInvokerBuilder.invoke(DevicePlugin.i().getPluginEnv().getPluginManager().findPluginById("starcor_softterminal_appinstall"), "startMainPage");

        if (!ret) {
            Toast.makeText(mContext.getApplicationContext(), "服务不可用", Toast.LENGTH_SHORT).show();
        }
    }


    private void networkTest() {
        boolean ret = PluginInvokerBuilder.invoke(DevicePlugin.i().getPluginEnv().getPluginManager().findPluginById("zlzp-speedtest"), "startMainPage");
        if (!ret) {
            Toast.makeText(mContext.getApplicationContext(), "服务不可用", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPluginList() {
        // Here the call goes to the plugin manager itself, not to a single plugin.
        boolean ret = PluginInvokerBuilder.invoke(DevicePlugin.i().getPluginEnv().getPluginManager(), "startPluginList");
        if (!ret) {
            Toast.makeText(mContext.getApplicationContext(), "服务不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so the permission dialog's fallback can call it as well.
     */
    public static void openSysSettings() {
        Utils.openSysSetting(DevicePlugin.i().getContext());
    }

    private void triggerProcessExit() {
        boolean isSubProcess = AppInfo.isChildProcess(mContext);
        // In a child process the click throws an unchecked exception out of the handler; otherwise
        // it only shows a notice.
        if (isSubProcess) {
            throw new RuntimeException("Check System Support Auto Launch Child Process.");
        } else {
            Toast.makeText(mContext.getApplicationContext(), LanguageHelper.getString(mContext, R.string.device_setting_daemon_noton), Toast.LENGTH_SHORT).show();
        }
    }

    private void uploadLog() {
        // Asks the host app to dump its info and shows success or failure from the returned flag.
        boolean ret = PluginInvokerBuilder.invoke(DevicePlugin.i().getPluginEnv().getPluginHostApp(), "dumpInfo");
        if (ret) {
            Toast.makeText(mContext.getApplicationContext(), LanguageHelper.getString(mContext, R.string.device_settings_uploadlog), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext.getApplicationContext(), LanguageHelper.getString(mContext, R.string.device_settings_uploadlogs_failed), Toast.LENGTH_SHORT).show();

        }
    }

    private void openTrafficUsagePage() {
    }

    private void setIndexUrl() {
        showOldChangeDialog();
    }

    private void showOldChangeDialog() {

        //定义弹出框
        PlatformSelectDialog platformSelectDialog = new PlatformSelectDialog(mContext);
        platformSelectDialog.show();

    }

    private void showRotateDegreeDialog() {


        RotateDegreeListDialog rotateDegreeDialog = new RotateDegreeListDialog(mContext);
        rotateDegreeDialog.show();

    }

    /**
     * Does nothing unless Utils.switchConfig accepts the key; the value is then read back after
     * the switch so the UI matches what was stored.
     */
    public void handleConfig(String key, VH holder) {
        if (Utils.switchConfig(key)) {
            boolean config = Utils.getConfig(key);
            PrefrencesConfigHelper.PrefrencesItem prefrencesItem = PrefrencesConfigHelper.getPrefrencesItem(key);
            //注意同步数据
            holder.switchItem.setChecked(config);
            // The two browser feature keys are also copied into the cache, and the debug mode key
            // is passed on to Utils.onDebugModeChange.
            if ("app.features.xwalkbrowser".equals(key)) {
                Utils.setCache(key, config);
            } else if ("app.features.x5browser".equals(key)) {
                Utils.setCache(key, config);
            } else if (key.equals("app.debug.mode")) {
                Utils.onDebugModeChange(mContext.getApplicationContext(), config);
            }
            // The toast joins the entry's display name with on or off.
            Toast.makeText(mContext.getApplicationContext(),
                    String.format(getNameByItem(prefrencesItem) + "：%s", mContext.getString(config ? R.string.device_settings_on : R.string.device_settings_off)), Toast.LENGTH_SHORT).show();
            //该项需要重启生效时重启应用
            if (prefrencesItem.getReload()) {
                Utils.killAndRestart();
            }
        }
    }

    /**
     * Turns a preference key into a display name from string resources; any key not listed gives
     * null.
     */
    private String getNameByItem(PrefrencesConfigHelper.PrefrencesItem item) {
        String key = item.getKey();
        String result = null;
        switch (key) {
            case "app.features.nativeplayer":
                result = mContext.getString(R.string.device_f_mediaplayer);
                break;
            case "app.features.transferserver":
                result = mContext.getString(R.string.device_f_proxyserver);
                break;

            case "app.features.transferserver.java":
                result = mContext.getString(R.string.device_f_proxyserver_java);
                break;
            case "app.features.xwalkbrowser":
                result = mContext.getString(R.string.device_f_xwalk);
                break;
            case "app.features.x5browser":
                result = mContext.getString(R.string.device_f_x5);
                break;

            case "app.debug.mode":
                result = mContext.getString(R.string.device_f_debugmode);
                break;
            case "app.feature.exoplayer":
                result = mContext.getString(R.string.device_f_exoplayer);
                break;
            case "app.feature.subprocesswebview":
                result = mContext.getString(R.string.device_f_deamon);
                break;
        }
        return result;
    }
}
