/*
 * Builds a grid of device and app settings inside a plugin activity and runs the action of
 * whichever tile is tapped. buildData puts DataItem entries from the preference config together
 * with fixed action tiles. It then filters them by device type and by the cached hideAdvanceConfig
 * flag, and sorts them by index. initRecyclerView hands the shared items list to NormalAdapter,
 * whose click hook dispatches on each item's action string, and any unmatched action is treated as
 * a preference key to toggle. Most handlers start an activity or service, or send a JSON command
 * through IPlugin.invoke to the host app or another plugin, and many end by asking the host to
 * restart.
 */
package com.britenia.sunday.device.page;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.britenia.lib.easyview.AutoSize;
import com.britenia.lib.easyview.AutoSizeResourceWrapper;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.core.IScreenCapture;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.PrefrencesConfigHelper;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.rotate.RotateDegreeListDialog;
import com.britenia.sunday.plugin.base.AppCacheMgr;
import com.britenia.sunday.plugin.base.AppCfgMgr;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.plugin.PluginInvokerBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the settings grid. The items list and the adapter are owned here and are
 * replaced only through buildData and refreshList.
 */
public class SettingActivityV2 extends BasePluginActivity {
    /**
     * Created once in initRecyclerView and read by refreshList, so a list refresh needs onCreate
     * to have finished its setup first.
     */
    private NormalAdapter adapter;
    /**
     * Built lazily on the first getResources call and reused for the rest of the activity's life.
     */
    private AutoSizeResourceWrapper mResources;

    /**
     * Two shared AutoSize instances, one built with 1920 and one with 1080; getResources picks one
     * by the screen orientation DeviceInfo reports.
     */
    private static AutoSize autoSizeHorizontal = new AutoSize(1920, true);
    private static AutoSize autoSizeVertical = new AutoSize(1080, true);
    private static final String TAG = "SettingActivityV2";

    /**
     * Wraps the platform resources on the first call with the AutoSize that matches the
     * orientation at that moment. Later calls return the cached wrapper, so the choice does not
     * change for this instance even if the orientation does. dp2px and anything else reading
     * resources through this activity go through the wrapper.
     */
    @Override
    public Resources getResources() {
        if (mResources == null) {
            mResources = new AutoSizeResourceWrapper(super.getResources(), DeviceInfo.isVerticalScreen() ? autoSizeVertical : autoSizeHorizontal);
        }

        return mResources == null ? super.getResources() : mResources;
    }

    /**
     * Queries the zlzp-remoteCtrl plugin with a raw JSON command. It is called again after each
     * toggle, so the switch and the toast show what the plugin reports rather than what was
     * requested.
     */
    public boolean isPowerOnBoot(){
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin rtcPlugin = pluginEnv.getPluginManager().findPluginById("zlzp-remoteCtrl");
        // Any result other than the string "true", including null or a missing plugin, counts as
        // disabled.
        Object rtc = rtcPlugin == null ? null : rtcPlugin.invoke(null, null, "{\"func\": \"isPowerOnBoot\"}");
        return "true".equals(rtc);
    }

    /**
     * Builds the command with PluginInvokerBuilder, carrying enable under modeEnable. When the
     * plugin is absent nothing is sent and no message appears; the next isPowerOnBoot read then
     * returns false, so the switch shows off.
     */
    public void setPowerOnBoot(boolean enable){
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin rtcPlugin = pluginEnv.getPluginManager().findPluginById("zlzp-remoteCtrl");
        String args = PluginInvokerBuilder.buildInvokeArgs(
                "setPowerOnBoot", Pair.create("modeEnable", enable));
        if (rtcPlugin != null) {
            rtcPlugin.invoke(null, null, args);
        }
    }


    /**
     * Gives every tile the same left and right padding plus a bottom gap, and drops the gap on the
     * last row so the grid ends without extra space below it.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Both sizes are converted from dp once, when the decoration is built, through the outer
         * activity's dp2px and its wrapped resources.
         */
        private final int paddingHorizontal = dp2px(15);
        private final int spaceVertical = dp2px(30);
        /**
         * Must equal the layout manager's span count, otherwise the last-row test marks the wrong
         * tiles.
         */
        private final int spanCount;


        private SpacesItemDecoration(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            int itemPosition = parent.getChildAdapterPosition(view);
            // The count comes from the adapter, not from the visible children, so the last row is
            // judged over the whole list even when it is scrolled off screen.
            int childCount = parent.getAdapter().getItemCount();
            boolean isLastRow = isLastRow(parent, itemPosition, spanCount, childCount);
            int left = paddingHorizontal;
            int right = paddingHorizontal;
            int top = 0;
            int bottom = spaceVertical;
            // Example with 4 columns and 10 items: positions 8 and 9 form the third row and get a
            // bottom offset of 0, while positions 0 to 7 get spaceVertical below them.
            if (isLastRow) {
                bottom = 0;
            }
            outRect.set(left, top, right, bottom);

        }

        /**
         * 是否是最后一行
         */
        private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
            // Only grid and staggered-grid managers are recognised; with any other layout manager
            // the method returns false and every row keeps its bottom gap.
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                int lines;
                // Ceiling division of items by columns: 10 items over 4 columns gives 3 lines, 8
                // items gives 2. pos / spanCount + 1 is then the item's 1-based row, so position 9
                // is in row 3 and counts as last.
                if (childCount % spanCount == 0) {
                    lines = childCount / spanCount;
                } else {
                    lines = childCount / spanCount + 1;
                }
                //如果是最后一行，则不需要绘制底部
                return lines == pos / spanCount + 1;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
                if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                    // Rounds the count down to a multiple of spanCount, so only items after the
                    // last full row are last. With 10 items over 4 spans this leaves 8, and
                    // positions 8 and 9 return true. With 8 items over 4 spans, no position
                    // reaches 8, so nothing is marked last.
                    childCount = childCount - childCount % spanCount;
                    //如果是最后一行，则不需要绘制底部
                    if (pos >= childCount)
                        return true;
                } else {
                    //如果是最后一行，则不需要绘制底部
                    if ((pos + 1) % spanCount == 0) {
                        // For a horizontal staggered grid, every spanCount-th position counts as
                        // last; with 4 spans those are positions 3, 7, 11 and so on.
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Multiplies by display density and adds 0.5 before truncating, which rounds to the nearest
     * pixel for positive input. For example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px. The
     * density is read through this activity's overridden getResources.
     */
    public int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Cache keys under which setIndexUrl stores the chosen platform's three URLs and
     * clearEntranceSetting overwrites them.
     */
    public static final String KEY_ENTRANCE_URL = "entrance_url";
    public static final String KEY_MESSAGE_URL = "message_url";
    public static final String KEY_PRELOAD_URL = "preload_url";

    /**
     * Calls the static getIndexUrl of the named helper class by reflection. A missing class or
     * method, or an invocation failure, is printed and yields null, and that null is then
     * concatenated into the entrance tile's subtitle as the text null.
     */
    private static String getAppIndexUrl() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.helper.IndexUrlHelper");
            Method method = clazz.getDeclaredMethod("getIndexUrl");
            return (String) method.invoke(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the static FLAVOR_engine field of the named BuildConfig class by reflection. It
     * returns null when the class or field is absent or cannot be accessed.
     */
    private static String getAppWebEngine() {
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.BuildConfig");
            Field field = clazz.getDeclaredField("FLAVOR_engine");
            return (String) field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The match ignores case, so WebView and WEBVIEW also count. A null engine name gives false
     * because the literal is the receiver of equalsIgnoreCase.
     */
    public static boolean isSystemEngine() {
        return "webview".equalsIgnoreCase(getAppWebEngine());
    }

    /**
     * Shared by buildData, which refills it, and the adapter subclass, which indexes it by
     * position in onBindViewHolder and onItemClicked. NormalAdapter keeps its own copy in mDatas,
     * so those positions line up only while both lists hold the same order, which addItems
     * restores after every rebuild.
     */
    private List<NormalAdapter.DataItem> items = new ArrayList<>();

    private void buildData() {
        // Cleared first because refreshList calls this again on the same list; without the clear,
        // every tile would appear twice.
        items.clear();
        List<PrefrencesConfigHelper.PrefrencesItem> prefrences = PrefrencesConfigHelper.getPrefrences();
        for (PrefrencesConfigHelper.PrefrencesItem item : prefrences) {
            if ("app.features.xwalkbrowser".equalsIgnoreCase(item.getKey())) {
                // The xwalkbrowser toggle is offered only when the app is not on the system engine
                // and AppCfgMgr allows that engine.
                if (isSystemEngine() || !AppCfgMgr.canUseXWalk()) {
                    continue;
                }
            }

            //不需要添加开机自启相关开关
            if ("app.feature.bootstart".equalsIgnoreCase(item.getKey()) && DeviceInfo.isXiaomiDevice()) {
                continue;
            }

            // Preference tiles get a non-null Boolean state, which makes the adapter show a
            // switch. The subtitle is a format pattern whose single placeholder receives the on or
            // off word for the value read here.
            boolean enabled = Utils.getConfig(item.getKey());
            items.add(new NormalAdapter.DataItem(item.getIndex(), item.getName(), String.format(item.getSubTitle(),enabled?"开启":"关闭"), item.getKey(), enabled));
        }
        // Tiles built with the four-argument constructor leave state null, so their switch is
        // hidden. The index values only order the grid, and preference tiles sort among them by
        // their own getIndex.
        if (DeviceInfo.isTclBussDevice() || DeviceInfo.isLauncher(getSelf())) {
            items.add(new NormalAdapter.DataItem(1, "桌面应用", "查看桌面应用", "launcher_app"));
        }
        items.add(new NormalAdapter.DataItem(10, "设备信息", "查看设备信息", "device_info"));
        items.add(new NormalAdapter.DataItem(20, "清空缓存", "清空应用缓存文件，再次运行应用可能会耗费更多流量", "clear_app_data"));
        items.add(new NormalAdapter.DataItem(30, "退出登录", "再次进入应用时需要重新输入账号和密码", "user_logout"));
        // The manage and update tiles are added only when DeviceInfo reports neither of two device
        // types. The network test and system settings tiles below are likewise skipped for one
        // device type.
        if (!DeviceInfo.isXiaomiDevice() && !DeviceInfo.isHuaweiDevice()) {
            items.add(new NormalAdapter.DataItem(40, "应用管理", "进入应用管理", "app_manage"));
            items.add(new NormalAdapter.DataItem(1010, "应用升级","检查更新或者上传本地应用升级", "app_update"));
        }


        if (!DeviceInfo.isHuaweiDevice()) {
            items.add(new NormalAdapter.DataItem(1020, "网络测试", "检查当前网络连接速度", "network_test"));
        }
        items.add(new NormalAdapter.DataItem(1030, "上传日志", "上传当前的应用日志", "upload_log"));
        items.add(new NormalAdapter.DataItem(1040, "插件列表", "应用加载的插件列表", "app_plugin_list"));
        items.add(new NormalAdapter.DataItem(1050, "屏幕旋转", "选择屏幕旋转方向", "app_screen_rotate"));
        if (!DeviceInfo.isHuaweiDevice()) {
            items.add(new NormalAdapter.DataItem(5000, "系统设置", "进入系统设置", "system_setting"));
        }
        // getAppIndexUrl runs on every rebuild, so the subtitle shows the URL that is current when
        // the list is built.
        items.add(new NormalAdapter.DataItem(7000, "入口地址设置", "设置应用入口地址，当前：" + getAppIndexUrl(), "entrance_setting"));
        items.add(new NormalAdapter.DataItem(8010, "检查安全守护", "检查系统是否支持安全守护", "trigger_process_exit"));
        // The about tile appears only when Info.getSpCode() is null or has length zero, since
        // TextUtils.isEmpty treats both the same.
        if (TextUtils.isEmpty(Info.getSpCode())) {
            items.add(new NormalAdapter.DataItem(8020, "关于我们", "了解更多信息", "about_more"));
        }
        if (DeviceInfo.isTclBussDevice() || DeviceInfo.isAOC_HisiVDevice() || DeviceInfo.isAOC_H86Device()) {
         // This fixed tile carries a state, queried live from the plugin, so its switch starts at
         // the value the plugin reports.
         items.add(new NormalAdapter.DataItem(35, "上电开机", "设备通电后自动打开电视", "tcl_power_on_boot", isPowerOnBoot()));
        }

        // hideAdvanceConfig defaults to true, so until the hidden toggle flips it, every action
        // listed in excludeItem is removed. Removal goes through the iterator, because removing
        // through the list while looping would throw ConcurrentModificationException.
        boolean hideAdvanceConfig = Utils.getCacheBoolean("hideAdvanceConfig", true);
        if (hideAdvanceConfig) {
            Iterator<NormalAdapter.DataItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                NormalAdapter.DataItem item = iterator.next();
                if (excludeItem.contains(item.getAction())) {
                    iterator.remove();
                }
            }
        }
        // Sorts in ascending index order. Collections.sort is stable, so tiles with the same index
        // keep their insertion order, with preference tiles ahead of the fixed tiles added later.
        Collections.sort(items, new Comparator<NormalAdapter.DataItem>() {
            public int compare(NormalAdapter.DataItem o1, NormalAdapter.DataItem o2) {
                if (o1.getIndex() > o2.getIndex()) {
                    return 1;
                }
                if (o1.getIndex() < o2.getIndex()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_v2);
        View root = findViewById(R.id.root);
        //创建 GradientDrawable 的实例
        GradientDrawable gd = new GradientDrawable();
        // 设置 背景颜色渐变模式
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // 设置 渐变形状:rectangle 矩形
        gd.setShape(GradientDrawable.RECTANGLE);
        //设置 渐变方向
        gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        //为 GradientDrawable 设置 渐变色彩数组
        gd.setColors(new int[]{Color.parseColor("#313943"), Color.parseColor("#434d5a")});
        //为 控件 设置背景
        root.setBackgroundDrawable(gd);

        // Must be assigned before initRecyclerView, which configures this view.
        rvSettingGrid = findViewById(R.id.rv_settings_grid);
        View pageTitle = findViewById(R.id.page_title_softsetting);
        pageTitle.setOnClickListener(new View.OnClickListener() {
            // The counter lives in the listener object, so it persists across taps on the title
            // for this activity instance. The fourth tap resets it, flips the cached
            // hideAdvanceConfig flag and rebuilds the list, which shows or hides the excluded
            // tiles.
            int clickCounter = 0;

            @Override
            public void onClick(View v) {
                clickCounter++;
                if (clickCounter == 4) {
                    clickCounter = 0;
                    boolean hideAdvanceConfig = Utils.getCacheBoolean("hideAdvanceConfig", true);
                    Utils.setCache("hideAdvanceConfig", !hideAdvanceConfig);
                    refreshList();
                }
            }
        });

        // Data is built before the RecyclerView is set up, so initRecyclerView can hand the filled
        // items to the adapter.
        buildData();
        initRecyclerView();
    }

    /**
     * Two columns on a portrait screen and four otherwise. The same value feeds both the
     * GridLayoutManager and SpacesItemDecoration.
     */
    private int spanCount() {
        return DeviceInfo.isVerticalScreen() ? 2 : 4;
    }

    private RecyclerView rvSettingGrid;

    private void initRecyclerView() {
        final int spanCount = spanCount();
        GridLayoutManager manager = new GridLayoutManager(getSelf(), spanCount);
        // Anonymous subclass that adds the click dispatch and, on the device_info tile only, a key
        // listener for the hidden toggle.
        adapter = new NormalAdapter() {

            @Override
            public void onBindViewHolder(VH holder, int position) {
                super.onBindViewHolder(holder, position);
                // Reads the activity's items list rather than the adapter's mDatas; after addItems
                // both hold the same entries in the same order.
                DataItem dataItem = items.get(position);
                if (dataItem != null && "device_info".equals(dataItem.action)) {
                    // A fresh listener is installed on every bind, so rebinding that tile resets
                    // upCounter to 0.
                    holder.itemView.setOnKeyListener(new View.OnKeyListener() {
                        private int upCounter = 0;

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only key-up events change the counter. Four DPAD_UP releases in a
                            // row while the tile has focus flip hideAdvanceConfig, and releasing
                            // any other key resets the run. Key-down events leave the counter as
                            // it is.
                            switch (event.getAction()) {
                                case KeyEvent.ACTION_UP:
                                    switch (keyCode) {
                                        case KeyEvent.KEYCODE_DPAD_UP:
                                            upCounter++;
                                            break;
                                        default:
                                            upCounter = 0;
                                    }
                            }
                            if (upCounter >= 4) {
                                upCounter = 0;
                                boolean hideAdvanceConfig = Utils.getCacheBoolean("hideAdvanceConfig", true);
                                Utils.setCache("hideAdvanceConfig", !hideAdvanceConfig);
                                refreshList();
                            }
                            // Returns false so the key event still reaches normal focus handling
                            // and the focus keeps moving.
                            return false;
                        }
                    });
                }
            }

            @Override
            protected void onItemClicked(int position, View v, VH holder) {
                super.onItemClicked(position, v, holder);
                // The position comes from getAdapterPosition at click time, and dispatch is by the
                // item's action string.
                DataItem item = items.get(position);
                switch (item.action) {
                    case "launcher_app":
                        showDeskTop();
                        break;
                    case "app_update":
                        appUpdate();
                        break;
                    case "network_test":
                        networkTest();
                        break;
                    case "upload_log":
                        uploadLog();
                        break;
                    case "system_setting":
                        openSysSettings();
                        break;
                    case "traffic_usage_page":
                        openTrafficUsagePage();
                        break;
                    case "entrance_setting":
                        setIndexUrl();
                        break;
                    case "restore_entrance_setting":
                        clearEntranceSetting();
                        break;
                    case "user_logout":
                        logout();
                        break;
                    case "clear_app_data":
                        clearCache();
                        killAndRestart();
                        break;
                    case "device_info":
                        showDeviceAbout();
                        break;
                    case "app_manage":
                        showAppManager();
                        break;
                    case "app_plugin_list":
                        showPluginList();
                        break;
                    case "app_screen_rotate":
                        showScreenRotateDialog();
                        break;
                    case "trigger_process_exit":
                        triggerProcessExit();
                        break;
                    case "tcl_power_on_boot":
                        // Flips the value the plugin currently reports, then reads it back for the
                        // switch and again for the toast. Both therefore show the plugin's value
                        // even when the set call had no effect.
                        setPowerOnBoot(!isPowerOnBoot());
                        holder.switchItem.setChecked(isPowerOnBoot());
                        Toast.makeText(getAppContext(), String.format("上电开机模式%s", isPowerOnBoot() ? "已开启" : "已关闭"), Toast.LENGTH_SHORT).show();
                        break;
                    case "about_more":
                        showAboutMore();
                        break;
                    // Any action not matched above is a preference key from PrefrencesConfigHelper
                    // and is toggled through handleConfig.
                    default:
                        handleConfig(item.action, holder);
                        break;
                }
                // The item keeps the switch's new state, so a rebind shows it.
                if (item.state != null) {
                    item.state = holder.switchItem.isChecked();
                }
            }

            // Acts only when Utils.switchConfig reports success, then rereads the stored value, so
            // the switch and the toast show what was saved. The xwalkbrowser key is also copied
            // into the cache, and debug mode starts or stops its extras. A preference marked
            // reload restarts the app last, after the toast has been queued.
            private void handleConfig(String key, VH holder) {
                if (Utils.switchConfig(key)) {
                    boolean state = Utils.getConfig(key);
                    // The item is dereferenced for the toast, so every key that reaches this point
                    // needs a config entry; keys added by buildData come from that config.
                    PrefrencesConfigHelper.PrefrencesItem prefrencesItem = PrefrencesConfigHelper.getPrefrencesItem(key);
                    holder.switchItem.setChecked(state);
                    if ("app.features.xwalkbrowser".equals(key)) {
                        Utils.setCache(key, state);
                    }
                    Toast.makeText(getAppContext(), String.format(prefrencesItem.getName() + "：%s", state ? "开启" : "关闭"), Toast.LENGTH_SHORT).show();
                    if (key.equals("app.debug.mode")) {
                        onDebugModeChange(state);
                    }

                    if (prefrencesItem.getReload()) {
                        killAndRestart();
                    }
                }
            }


        };
        // Layout manager, decoration and adapter are all set before addItems, whose
        // notifyDataSetChanged draws the first list.
        rvSettingGrid.setLayoutManager(manager);
        rvSettingGrid.addItemDecoration(new SpacesItemDecoration(spanCount));
        rvSettingGrid.setAdapter(adapter);
        adapter.addItems(items);
    }

    private void showScreenRotateDialog() {

        RotateDegreeListDialog rotateDegreeDialog = new RotateDegreeListDialog(getSelf());
        rotateDegreeDialog.show();
    }

    /**
     * Starts AboutUsActivity through the host's proxy activity. The Intent targets the proxy class
     * and passes the real class name and this plugin's id as extras. If the proxy class is
     * missing, the error is reported with code 2031 and logged, and nothing opens. The start is
     * posted to the main looper and made from the host context, and FLAG_ACTIVITY_NEW_TASK is
     * needed when that context is not an activity.
     */
    private void showAboutMore() {
        final String clazzName = AboutUsActivity.class.getName();
        final IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        final Class proxyActivityClass = pluginEnv.getProxyActivityClass(null);
        if(proxyActivityClass == null) {
            DevicePlugin.i().reportErrorLogic("2031", "proxyActivityClass为空");
            Log.e("", "proxyActivityClass is null ");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Context context = pluginEnv.getHostContext();
                Intent mIntent = new Intent(context, proxyActivityClass);
                mIntent.putExtra("activityClass", clazzName);
                mIntent.putExtra("pluginId", DevicePlugin.i().id());
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            }
        });
    }


    /**
     * Enabling debug mode takes a screenshot, turns the debug float on and asks zlzp-remoteCtrl to
     * start its web log server. Disabling it only turns the float off and asks that plugin to stop
     * the server. If the plugin is absent, the server step is skipped without any message.
     */
    private void onDebugModeChange(boolean enable) {


        IPlugin rtcPlugin = DevicePlugin.i().getPluginEnv().getPluginManager().findPluginById("zlzp-remoteCtrl");
        if (enable) {
            startScreenShot();
            handleOpenFloat();
            if (rtcPlugin != null) {
                rtcPlugin.invoke(null, null, PluginInvokerBuilder.buildInvokeArgs("startWebLogServer"));
            }
        } else {
            handleCloseFloat();
            if (rtcPlugin != null) {
                rtcPlugin.invoke(null, null, PluginInvokerBuilder.buildInvokeArgs("shutdownWebLogServer"));
            }
        }
    }

    /**
     * Returns at once below API 21. The host app must implement IScreenCapture, otherwise the user
     * is asked to install a newer package. The instanceof test sits inside a try that catches
     * Throwable, so an error raised while checking the type also leads to that prompt.
     */
    private void startScreenShot() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        IPlugin hostApp = DevicePlugin.i().getPluginEnv().getPluginHostApp();
        try {
            if (!(hostApp instanceof IScreenCapture)) {
                Toast.makeText(getSelf(), "请安装最新apk", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Throwable e) {
            Toast.makeText(getSelf(), "请安装最新apk", Toast.LENGTH_SHORT).show();
            return;
        }

        IScreenCapture screenCapture = (IScreenCapture) hostApp;

        screenCapture.taskScreenShot(new IScreenCapture.OnImageReadyCallback() {
            @Override
            public void onImage(int errorCode, Bitmap bitmap) {
                // Only error codes -2 and -3 show a toast; any other result returns from the
                // callback without feedback.
                if (errorCode == -2) {
                    Toast.makeText(getSelf(), "请清理APP数据和缓存之后重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (errorCode == -3) {
                    Toast.makeText(getSelf(), "读取图片失败", Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        });

    }

    /**
     * Static adapter that holds its own copy of the DataItem list; subclasses override
     * onItemClicked to react to taps.
     */
    private static class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        private final List<DataItem> mDatas = new ArrayList<>();


        /**
         * index orders the tiles and action selects the click handler. state is a nullable
         * Boolean: null means the tile has no switch, and a non-null value is the switch's checked
         * state.
         */
        public static class DataItem {
            public int index;
            public String title;
            public String subTitle;
            public String action;
            public Boolean state;

            public DataItem(int index, String title, String subTitle, String action) {
                this.index = index;
                this.title = title;
                this.subTitle = subTitle;
                this.action = action;
            }

            public DataItem(int index, String title, String subTitle, String action, Boolean state) {
                this.index = index;
                this.title = title;
                this.subTitle = subTitle;
                this.action = action;
                this.state = state;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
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
        }

        @Override
        public void onBindViewHolder(final VH holder, int position) {
            DataItem dataItem = mDatas.get(position);
            if (dataItem.state == null) {
                // INVISIBLE rather than GONE keeps the space the switch takes, so tiles with and
                // without a switch share the same layout.
                holder.switchItem.setVisibility(View.INVISIBLE);
            } else {
                holder.switchItem.setVisibility(View.VISIBLE);
                holder.switchItem.setChecked(dataItem.state);
            }

            holder.title.setText(dataItem.title);
            holder.subTitle.setText(dataItem.subTitle);
            // The listener reads getAdapterPosition when the click happens rather than capturing
            // position, so it stays correct if items shift without a rebind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(holder.getAdapterPosition(), v, holder);
                }
            });
        }

        /**
         * Empty hook; the base adapter does nothing on a tap.
         */
        protected void onItemClicked(int position, View v, VH holder) {
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }


        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item_v2, parent, false);
            return new VH(v);
        }

        /**
         * Replaces the contents with a copy of the given list and redraws all rows. A null or
         * empty list returns early and leaves the previous tiles in place.
         */
        public void addItems(List<DataItem> datas) {
            if (datas == null || datas.isEmpty()) {
                return;
            }
            mDatas.clear();
            mDatas.addAll(datas);
            notifyDataSetChanged();
        }

        /**
         * Loads the switch thumb and track drawables from DevicePlugin's resources rather than
         * from the inflating context. On API 21 and up it uses the getDrawable overload that takes
         * a theme, passing null.
         */
        public static class VH extends RecyclerView.ViewHolder {

            public final TextView title;
            public final TextView subTitle;
            public final Switch switchItem;

            public VH(View v) {
                super(v);
                title = v.findViewById(R.id.tv_title);
                subTitle = v.findViewById(R.id.tv_sub_title);
                Resources resources = DevicePlugin.i().getResources();
                Drawable thumbDrawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    thumbDrawable = resources.getDrawable(R.drawable.switch_thumb, null);
                } else {
                    thumbDrawable = resources.getDrawable(R.drawable.switch_thumb);
                }


                Drawable trackDrawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    trackDrawable = resources.getDrawable(R.drawable.switch_track, null);
                } else {
                    trackDrawable = resources.getDrawable(R.drawable.switch_track);
                }

                switchItem = v.findViewById(R.id.switch_item);
                switchItem.setThumbDrawable(thumbDrawable);
                switchItem.setTrackDrawable(trackDrawable);
            }
        }
    }

    private void showAppManager() {
        DevicePlugin.i().startActivity(AppListActivity.class);
    }


    private void showDeskTop() {
        DevicePlugin.i().startActivity(DeskTopActivity.class);
    }


    /**
     * When running in the :webview process, throws a RuntimeException out of the click handler,
     * and nothing in this class catches it. In any other process it only shows a toast.
     */
    private void triggerProcessExit() {
        if (isChildProcess()) {
            Log.i(TAG, "triggerProcessExit true");
            throw new RuntimeException("Check System Support Auto Launch Child Process.");
        } else {
            Log.i(TAG, "triggerProcessExit false");
            Toast.makeText(getAppContext(), "当前没有开启安全守护", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds this process's name by matching its pid among the running app processes. It returns
     * null when that list is null or empty, or when no entry matches.
     */
    public String getCurrentProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSelf()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            try {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            } catch (Exception e) {
                // ignore and check the next process
            }
        }
        return null;
    }

    /**
     * True only when the process name is the package name followed by :webview, for example
     * com.example.app:webview. A null process name gives false.
     */
    public boolean isChildProcess() {
        String packageName = getAppContext().getPackageName();
        return (packageName + ":webview").equals(getCurrentProcess());
    }

    /**
     * Builds the command JSON for a host call. JSONObject.put with a null value removes the key,
     * so the output holds only func, for example {"func":"dumpInfo"}. If a JSONException occurs,
     * the empty string is returned.
     */
    private static String buildInvokeArgs(String func) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", func);
            jsonObject.put("args", null);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends dumpInfo to the host app and shows the success toast right after the invoke call,
     * without reading its return value. Only a missing host app produces the failure toast.
     */
    private void uploadLog() {
        IPlugin pluginHostApp = DevicePlugin.i().getPluginEnv().getPluginHostApp();
        if (pluginHostApp != null) {
            pluginHostApp.invoke(null, null, buildInvokeArgs("dumpInfo"));
            Toast.makeText(getAppContext(), "上传成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getAppContext(), "上传失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the zlzp-speedtest plugin to open its main page; if the plugin is absent, the
     * service-unavailable toast is shown instead.
     */
    private void networkTest() {
        IPlugin speedTest = DevicePlugin.i().getPluginEnv().getPluginManager().findPluginById("zlzp-speedtest");
        if (speedTest != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("func", "startMainPage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            speedTest.invoke(null, null, jsonObject.toString());
        } else {
            Toast.makeText(getAppContext(), "服务不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as networkTest, but aimed at the plugin with the
     * starcor_softterminal_appinstall id.
     */
    private void appUpdate() {
        IPlugin appinstall = DevicePlugin.i().getPluginEnv().getPluginManager().findPluginById("starcor_softterminal_appinstall");
        if (appinstall != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("func", "startMainPage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            appinstall.invoke(null, null, jsonObject.toString());
        } else {
            Toast.makeText(getAppContext(), "服务不可用", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Tries device-specific ways to open settings in turn and returns after the first one that
     * throws nothing. If every applicable branch throws, it falls through to the generic
     * android.settings.SETTINGS activity, and only a failure there shows a toast.
     */
    protected void openSysSettings() {
        if (Utils.isXiaomiDevice()) {
            try {
                // getLaunchIntentForPackage returns null when the package has no launch activity.
                // addFlags then throws, the catch absorbs it, and the next option is tried.
                Intent miSettings = getSelf().getPackageManager().getLaunchIntentForPackage("com.xiaomi.mitv.settings");
                miSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DevicePlugin.i().getContext().startActivity(miSettings);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (DeviceInfo.isTclBussDevice()) {
            try {
                // This branch starts a service rather than an activity, passing its display
                // options as Intent extras.
                Intent TCLintent = new Intent();
                TCLintent.setClassName("com.tcl.settings", "com.tcl.settings.ShowWindowService");
                TCLintent.putExtra("flag", 1);
                TCLintent.putExtra("isFromHotelMenu", true);
                TCLintent.putExtra("Type", "Settings");
                TCLintent.putExtra("Catagory", "network");
                TCLintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TCLintent.setAction("com.tcl.settings.SHOW_WINDOW");
                DevicePlugin.i().getContext().startService(TCLintent);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        if (DeviceInfo.isAOC_HisiVDevice() || DeviceInfo.isAOC_MT9632Device()) {
            try {
                // This branch sends a broadcast and returns as soon as it is sent, whether or not
                // any receiver handles it.
                Intent intent = new Intent();
                intent.setAction("cms.intent.action.SettingsOSD");
                DevicePlugin.i().getContext().sendBroadcast(intent);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            Intent intent = new Intent("android.settings.SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DevicePlugin.i().getContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getAppContext(), "启动失败", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * The explicit component chooses the target activity in the stock settings package. If that
     * activity does not exist, startActivity throws and the unsupported-device toast is shown.
     */
    private void openTrafficUsagePage() {
        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        ComponentName cName = new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        intent.setComponent(cName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            DevicePlugin.i().getContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getAppContext(), "当前设备不支持查看，无法启动。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Actions and preference keys hidden while hideAdvanceConfig is true. Matching uses
     * List.contains, so it is exact and case-sensitive, unlike the equalsIgnoreCase key checks in
     * buildData.
     */
    private static final List<String> excludeItem = new ArrayList<String>();

    static {
        excludeItem.clear();
        excludeItem.add("app.feature.subprocesswebview");
        excludeItem.add("app.features.nativeplayer");
        excludeItem.add("app.feature.exoplayer");
        excludeItem.add("app.features.transferserver");
        excludeItem.add("entrance_setting");
        excludeItem.add("traffic_usage_page");
        excludeItem.add("trigger_process_exit");
    }


    /**
     * Toasts use the application context, so they are not tied to this activity's lifetime.
     */
    private Context getAppContext() {
        return getSelf().getApplicationContext();
    }


    /**
     * The plugin manager is itself an IPlugin and is asked to open its plugin list page; if it is
     * null, the service-unavailable toast is shown.
     */
    private void showPluginList() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        IPlugin pluginManager = pluginEnv.getPluginManager();
        if (pluginManager != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("func", "startPluginList");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pluginManager.invoke(null, null, jsonObject.toString());
        } else {
            Toast.makeText(getAppContext(), "服务不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds items and passes them to the adapter, which copies them and redraws every tile, so
     * switches pick up the values just read.
     */
    private void refreshList() {
        buildData();
        adapter.addItems(items);
    }


    /**
     * Same proxy-activity launch as showAboutMore, but it names DeviceInfoActivity as the class to
     * open.
     */
    private void showDeviceAbout() {
        final String clazzName = DeviceInfoActivity.class.getName();
        final IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();
        final Class proxyActivityClass = pluginEnv.getProxyActivityClass(null);
        if(proxyActivityClass == null) {
            DevicePlugin.i().reportErrorLogic("2031", "proxyActivityClass为空");
            Log.e("", "proxyActivityClass is null ");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Context context = pluginEnv.getHostContext();
                Intent mIntent = new Intent(context, proxyActivityClass);
                mIntent.putExtra("activityClass", clazzName);
                mIntent.putExtra("pluginId", DevicePlugin.i().id());
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            }
        });
    }


    /**
     * Cleans all cached files through AppCacheMgr, then asks the host to restart the app.
     */
    private void clearCache() {
        AppCacheMgr.cleanAllCache(getSelf());
        killAndRestart();
    }


    /**
     * With an app version code of 51406 or higher, hands off to the host's own URL change page and
     * returns. Otherwise the platform list and getUrlsByKey are loaded by reflection, and any
     * failure there ends the method with no dialog. Picking a platform reads three URLs from the
     * result, stores them and restarts.
     */
    private void setIndexUrl() {
        if (Info.getAppVersionCode() >= 51406) {
            IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();

            IPlugin pluginHostApp = pluginEnv.getPluginHostApp();
            pluginHostApp.invoke(null, null, "{\"func\": \"showChangeIndexUrlPage\"}");
            return;
        }

        List<String> allPlatform;
        Method method;
        try {
            Class<?> clazz = Class.forName("com.britenia.sunday.helper.PlatformHelper");
            Method allPlatformMethod = clazz.getDeclaredMethod("getAllPlatform");
            method = clazz.getDeclaredMethod("getUrlsByKey", String.class);
            allPlatform = (List<String>) allPlatformMethod.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The dialog uses getContextWrapper, so it takes its resources and theme from the plugin's
        // context.
        AlertDialog.Builder listDialog = new AlertDialog.Builder(getContextWrapper());

        String[] platformNames = new String[allPlatform.size()];
        allPlatform.toArray(platformNames);
        listDialog.setItems(platformNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // which indexes the same order as platformNames, because platformNames was copied from
                // allPlatform.
                String selected = allPlatform.get(which);
                // Any exception from getUrlsByKey leaves ret null, which takes the same
                // error-toast path as a null result.
                Object ret = null;
                try {
                    ret = method.invoke(null, selected);
                } catch (Exception e) {

                }
                if (ret == null) {
                    Toast.makeText(getAppContext(), "系统错误", Toast.LENGTH_SHORT).show();
                    return;
                }

                // All three fields are looked up by name and read before anything is saved. A
                // result type lacking any of them throws, shows the error toast and stores
                // nothing.
                Class<?> retClass = ret.getClass();
                try {
                    Field first = retClass.getDeclaredField("first");
                    Field second = retClass.getDeclaredField("second");
                    Field third = retClass.getDeclaredField("third");
                    String entranceUrl = (String) first.get(ret);
                    String messageUrl = (String) second.get(ret);
                    String preloadUrl = (String) third.get(ret);
                    // The three URLs are saved before the restart request, so they are already
                    // stored when the host restarts.
                    Utils.setCache(KEY_ENTRANCE_URL, entranceUrl);
                    Utils.setCache(KEY_MESSAGE_URL, messageUrl);
                    Utils.setCache(KEY_PRELOAD_URL, preloadUrl);
                    Toast.makeText(getAppContext(), "设置入口地址:" + entranceUrl, Toast.LENGTH_SHORT).show();
                    killAndRestart();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getAppContext(), "系统错误", Toast.LENGTH_SHORT).show();
                }
            }
        });

        listDialog.setTitle("选项");
        listDialog.setCancelable(true);
        listDialog.show();
    }

    /**
     * Wraps the activity context but answers getResources and getTheme from DevicePlugin's
     * context; every other call goes to the activity.
     */
    private ContextWrapper getContextWrapper() {
        return new ContextWrapper(getSelf()) {

            @Override
            public Resources getResources() {
                return DevicePlugin.i().getContext().getResources();
            }

            @Override
            public Resources.Theme getTheme() {
                return DevicePlugin.i().getContext().getTheme();
            }

            Resources.Theme mTheme;
        };
    }


    /**
     * Overwrites the three URL keys instead of removing them, then asks for a restart.
     */
    private void clearEntranceSetting() {
        Utils.setCache(KEY_ENTRANCE_URL, "");
        Utils.setCache(KEY_MESSAGE_URL, "");
        Utils.setCache(KEY_PRELOAD_URL, "");
        killAndRestart();
    }

    /**
     * Removes the stored account fields and token and clears the WebView cache. It then restarts,
     * so the next start finds none of them.
     */
    private void logout() {
        Utils.removeCache("EnterpriseId");
        Utils.removeCache("UserId");
        Utils.removeCache("UserName");
        Utils.removeCache("EnterpriseName");
        Utils.removeCache("token");
        AppCacheMgr.cleanWebViewCache(getSelf());
        killAndRestart();
    }

    /**
     * Sends restartApp to the host app as raw JSON. Every restart on this page goes through here
     * except the one in notifyShowFloat, which builds its own command.
     */
    private void killAndRestart() {
        IPluginEnv pluginEnv = DevicePlugin.i().getPluginEnv();

        IPlugin pluginHostApp = pluginEnv.getPluginHostApp();
        pluginHostApp.invoke(null, null, "{\"func\": \"restartApp\"}");
    }

    /**
     * 处理开启日志井侧边栏
     */
    private void handleOpenFloat() {
        // The flag is stored before the host is notified, so it is already saved if
        // notifyShowFloat leads to a restart.
        Utils.setConfig("app.debug.float", true);
        notifyShowFloat(true);
    }

    private void handleCloseFloat() {
        Utils.setConfig("app.debug.float", false);
        notifyShowFloat(false);
    }

    /**
     * 通知侧边栏显示情况
     * 版本为5.3时通知主App重启
     */
    private void notifyShowFloat(boolean enable) {
        //如果主app版本是v5.3，则进行app重启
        if (getVersionName().startsWith("5.3")) {
            // When the version name starts with 5.3, the app is restarted rather than having the
            // float toggled live. The restart command is posted through DevicePlugin instead of
            // being sent inline.
            DevicePlugin.i().post(new Runnable() {
                @Override
                public void run() {
                    IPlugin pluginHostApp = DevicePlugin.i().getPluginEnv().getPluginHostApp();
                    if (pluginHostApp != null) {
                        pluginHostApp.invoke(null, null, PluginInvokerBuilder.buildInvokeArgs("restartApp"));
                    }
                }
            });
            return;
        }
        // Any other version receives a debugFloatSwitch command that carries the enable flag.
        IPlugin pluginHostApp = DevicePlugin.i().getPluginEnv().getPluginHostApp();
        if (pluginHostApp != null) {
            pluginHostApp.invoke(null, null, PluginInvokerBuilder.buildInvokeArgs("debugFloatSwitch",
                    Pair.<String, Object>create("enable", enable)));
        }
    }

    /**
     * 获取版本号名称
     *
     * @return 当前应用的版本号
     */
    public String getVersionName() {
        // Reads versionName for the package of the context returned by getSelf(); a
        // NameNotFoundException is printed and yields null.
        PackageManager manager = getSelf().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getSelf().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
