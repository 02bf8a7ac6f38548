/*
 * Builds and shows a settings screen as a grid of entries in a recycler view. onCreate styles the
 * root with a gradient and places the grid. It then calls buildData to fill the shared items list
 * according to device type, app version, service code and stored preferences, and calls
 * initRecyclerView to hand that list to an adapter. A hidden switch, reached by four taps on the
 * title or four consecutive D-pad up releases on the device-info entry, flips a cached
 * hideAdvanceConfig flag and calls refreshList, which rebuilds the list and passes it to the
 * adapter again. Permission results are forwarded to the adapter.
 */
package com.britenia.sunday.device.page;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.PrefrencesConfigHelper;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.page.adapters.SettingAdapter;
import com.britenia.sunday.device.page.views.SettingFlowRecyclerView;
import com.britenia.sunday.plugin.base.AppCfgMgr;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.ui.LanguageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SettingActivityV3 extends BasePluginActivity {
    private static final String TAG = "SettingActivityV3";
    private SettingAdapter adapter;
    /**
     * Shared between buildData, which clears and refills it, and the adapter, which is given this
     * same list and is indexed into by position in onBindViewHolder.
     */
    private List<SettingAdapter.DataItem> items = new ArrayList<>();
    private SettingFlowRecyclerView rvSettingGrid;
    /**
     * Action keys removed from the list while the hideAdvanceConfig cache flag is true, which is
     * its default; with the flag false they all appear.
     */
    private static final List<String> excludeItem = new ArrayList<>();

    static {
        excludeItem.clear();
        excludeItem.add("app.features.nativeplayer");
        excludeItem.add("app.features.transferserver");
        excludeItem.add("app.feature.subprocesswebview");
        excludeItem.add("app_plugin_list");
        excludeItem.add("entrance_setting");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_v3);
        RelativeLayout layout = findViewById(R.id.root);
        // Two-colour linear gradient running top to bottom, used as the root background.
        GradientDrawable gd = new GradientDrawable();
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setShape(GradientDrawable.RECTANGLE);//Shape: RECTANGLE, OVAL, LINE, RING.

        gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        gd.setColors(new int[]{
                Color.parseColor("#313943"),
                Color.parseColor("#434d5a")});
        layout.setBackgroundDrawable(gd);

        FrameLayout flContainer = findViewById(R.id.setting_item_container);
        // The grid is created in code rather than in the layout, and it fills the container on
        // both axes.
        rvSettingGrid = new SettingFlowRecyclerView(getSelf());
        flContainer.addView(rvSettingGrid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View pageTitle = findViewById(R.id.page_title_softsetting);
        pageTitle.setOnClickListener(new View.OnClickListener() {
            // Lives as long as this listener, so any four taps, however far apart, trigger the
            // toggle; the count restarts at zero after each toggle.
            int clickCounter = 0;
            @Override
            public void onClick(View v) {
                clickCounter++;
                if (clickCounter == 4) {
                    clickCounter = 0;
                    // The flag defaults to true, so the first toggle with nothing cached stores
                    // false and reveals the excluded entries.
                    boolean hideAdvanceConfig = Utils.getCacheBoolean("hideAdvanceConfig", true);
                    Utils.setCache("hideAdvanceConfig", !hideAdvanceConfig);
                    refreshList();
                }
            }
        });

        // buildData must run before initRecyclerView, which hands the filled list to the adapter.
        buildData();
        initRecyclerView();
    }

    /**
     * Rebuilds items from scratch. Each entry gets a numeric index that alone decides its final
     * position, because the list is sorted by index at the end; insertion order matters only for
     * ties, which Collections.sort keeps in order since it is stable.
     */
    private void buildData() {
        items.clear();
        // Counts the entries created with the extra trailing 1 argument before the update entry,
        // and decides whether that entry also gets it.
        int bigCnt = 0;
        if (DeviceInfo.isTclBussDevice() || DeviceInfo.isLauncher(getSelf())) {
            items.add(new SettingAdapter.DataItem(1,
                    LanguageHelper.getString(getSelf(), R.string.device_desktop_apps),
                    getDrawableById(R.drawable.icon_home),
                    "launcher_app", 1));
            bigCnt++;
        }
        items.add(new SettingAdapter.DataItem(10,
                LanguageHelper.getString(getSelf(), R.string.device_infos),
                getDrawableById(R.drawable.icon_device_info),
                "device_info", 1));
        bigCnt++;
        items.add(new SettingAdapter.DataItem(20,
                LanguageHelper.getString(getSelf(), R.string.device_clean_cache),
                getDrawableById(R.drawable.icon_clear_cache),
                "clear_app_data", 1));
        bigCnt++;
        // The about entry appears only when the service code is empty or equals one specific
        // value.
        if (TextUtils.isEmpty(Info.getSpCode()) || "1212".equals(Info.getSpCode())) {
            items.add(new SettingAdapter.DataItem(30,
                    LanguageHelper.getString(getSelf(), R.string.device_about_us),
                    getDrawableById(R.drawable.icon_about_us),
                    "about_more", 1));
            bigCnt++;
        }

        if (!DeviceInfo.isXiaomiDevice() &&
            !DeviceInfo.isRedmiDevice() &&
            !AppInfo.isPswlVersion(getSelf())) {
            // Example: without the launcher entry and with a non-matching service code, bigCnt is
            // 2 (device info and clear cache), so the update entry takes the trailing 1; with all
            // four preceding entries it is 4 and the four-argument form is used.
            if (bigCnt < 3) {
                items.add(new SettingAdapter.DataItem(40,
                        LanguageHelper.getString(getSelf(), R.string.device_app_update),
                        getDrawableById(R.drawable.icon_upgrade),
                        "app_update", 1));
            } else {
                items.add(new SettingAdapter.DataItem(40,
                        LanguageHelper.getString(getSelf(), R.string.device_app_update),
                        getDrawableById(R.drawable.icon_upgrade),
                        "app_update"));
            }
        }
        items.add(new SettingAdapter.DataItem(50,
                LanguageHelper.getString(getSelf(), R.string.device_logout),
                getDrawableById(R.drawable.icon_logout),
                "user_logout"));
        if (!AppInfo.isPswlVersion(getSelf())) {
            items.add(new SettingAdapter.DataItem(60,
                    LanguageHelper.getString(getSelf(), R.string.device_storage_clean),
                    getDrawableById(R.drawable.icon_app_manager),
                    "app_manage"));
        }

        // This entry uses a fixed label instead of a string resource and appears only when the
        // service code is empty.
        if (TextUtils.isEmpty(Info.getSpCode())) {
            items.add(new SettingAdapter.DataItem(61,
                    "播放控制",
                    getDrawableById(R.drawable.icon_setting),
                    "player_control_config"));
        }

        if (!DeviceInfo.isHuaweiDevice()) {
            items.add(new SettingAdapter.DataItem(70,
                    LanguageHelper.getString(getSelf(), R.string.device_system_sets),
                    getDrawableById(R.drawable.icon_setting),
                    "system_setting"));
        }

        if (!DeviceInfo.isXiaomiDevice() && !AppInfo.isPswlVersion(getSelf())) {
            // The boot-start entry is offered only below Android 10 (API 29).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Entries built with a null icon and a trailing boolean carry a value read from
                // Utils when the list is built.
                items.add(new SettingAdapter.DataItem(90,
                        LanguageHelper.getString(getSelf(), R.string.device_bootstart),
                        null,
                        "app_feature_bootstart", Utils.isFastBoot()));
            }
        }

        if (DeviceInfo.isTclBussDevice() ||
            DeviceInfo.isAOC_HisiVDevice() ||
            DeviceInfo.isAOC_H86Device() ||
            DeviceInfo.isAOC_H55Device()) {
            items.add(new SettingAdapter.DataItem(200,
                    LanguageHelper.getString(getSelf(), R.string.device_power_boot),
                    null,
                    "tcl_power_on_boot", Utils.isPowerOnBoot()));
        }

        items.add(new SettingAdapter.DataItem(300,
                LanguageHelper.getString(getSelf(), R.string.device_pluginlist),
                getDrawableById(R.drawable.icon_list),
                "app_plugin_list"));

        items.add(new SettingAdapter.DataItem(500,
                LanguageHelper.getString(getSelf(), R.string.device_index_config),
                getDrawableById(R.drawable.icon_platform),
                "entrance_setting"));

        // The rotate entry is gated on the app version code; the later version gate works the same
        // way.
        if (Info.getAppVersionCode() >= 51550) {
            items.add(new SettingAdapter.DataItem(600,
                    LanguageHelper.getString(getSelf(), R.string.device_screenrotate),
                    getDrawableById(R.drawable.icon_rotate_screen),
                    "rotate_screen"));
        }
        items.add(new SettingAdapter.DataItem(700,
                LanguageHelper.getString(getSelf(), R.string.device_sdcard),
                null,
                "external_sdcard_storage", Utils.isSdcardStorage(getSelf())));

        if (DeviceInfo.isAOC_HisiVDevice() ||
            DeviceInfo.isAOC_MT9632Device()) {
            items.add(new SettingAdapter.DataItem(750,
                    LanguageHelper.getString(getSelf(), R.string.device_rtcenable),
                    null,
                    "time_on_off", Utils.isUseTimeOnOff()));
        }

        if (Info.getAppVersionCode() >= 51782) {
            items.add(new SettingAdapter.DataItem(800,
                    LanguageHelper.getString(getSelf(), R.string.device_offlinemode),
                    null,
                    "app_offline_mode", Utils.isInOfflineMode(getSelf())));
        }

        if (DeviceInfo.isMaxhubDevice()) {
            items.add(new SettingAdapter.DataItem(900,
                    "启动助手",
                    getDrawableById(R.drawable.icon_debug),
                    "bootlaunch_assistant"));
        }

        // Each stored preference becomes an entry with its own index, a label from getNameByItem
        // and its current config value.
        List<PrefrencesConfigHelper.PrefrencesItem> features = PrefrencesConfigHelper.getPrefrences();
        for (PrefrencesConfigHelper.PrefrencesItem item : features) {
            // Both browser-engine keys are skipped when the system engine is in use or when the
            // matching engine cannot be used.
            if (("app.features.xwalkbrowser".equalsIgnoreCase(item.getKey()) && (AppInfo.isSystemEngine(getSelf()) || !AppCfgMgr.canUseXWalk(getSelf()))) ||
                ("app.features.x5browser".equalsIgnoreCase(item.getKey()) && (AppInfo.isSystemEngine(getSelf()) || !AppCfgMgr.canUseX5(getSelf())))) {
                continue;
            }

            boolean config = Utils.getConfig(item.getKey());
            items.add(new SettingAdapter.DataItem(item.getIndex(),
                    getNameByItem(item),
                    null,
                    item.getKey(),
                    config));
        }

        // Filter items
        if (Utils.getCacheBoolean("hideAdvanceConfig", true)) {
            // An Iterator is used so that entries can be removed while walking the list without a
            // ConcurrentModificationException.
            Iterator<SettingAdapter.DataItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                SettingAdapter.DataItem item = iterator.next();
                if (excludeItem.contains(item.getAction())) {
                    iterator.remove();
                }
            }
        }

        // Sorts in ascending order by index; the explicit comparisons avoid the int overflow that
        // subtracting two indices could cause.
        Collections.sort(items, new Comparator<SettingAdapter.DataItem>() {
            @Override
            public int compare(SettingAdapter.DataItem o1, SettingAdapter.DataItem o2) {
                if (o1.getIndex() > o2.getIndex()) {
                    return 1;
                } else if (o1.getIndex() < o2.getIndex()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Maps a preference key to its label using the activity's own getString rather than
     * LanguageHelper. Unknown keys yield null, and the key must be non-null, because a switch on a
     * null String throws NullPointerException.
     */
    private String getNameByItem(PrefrencesConfigHelper.PrefrencesItem item) {
        String key = item.getKey();
        switch (key) {
            case "app.features.nativeplayer":
                return getString(R.string.device_f_mediaplayer);
            case "app.features.transferserver":
                return getString(R.string.device_f_proxyserver);
            case "app.features.transferserver.java":
                return getString(R.string.device_f_proxyserver_java);
            case "app.features.xwalkbrowser":
                return getString(R.string.device_f_xwalk);
            case "app.features.x5browser":
                return getString(R.string.device_f_x5);
            case "app.debug.mode":
                return getString(R.string.device_f_debugmode);
            case "app.feature.exoplayer":
                return getString(R.string.device_f_exoplayer);
            case "app.feature.subprocesswebview":
                return getString(R.string.device_f_deamon);
        }

        return null;
    }

    private void initRecyclerView() {
        // The adapter subclass adds the hidden D-pad gesture to the device-info entry.
        adapter = new SettingAdapter(getSelfActivity()) {
            @Override
            public void onBindViewHolder(VH viewHolder, int position) {
                super.onBindViewHolder(viewHolder, position);

                // Looks up the item in this activity's list by position, which relies on the
                // adapter presenting this same list in the same order.
                SettingAdapter.DataItem item = SettingActivityV3.this.items.get(position);
                if (item != null && "device_info".equals(item.action)) {
                    viewHolder.itemView.setOnKeyListener(new View.OnKeyListener() {
                        // A new listener, and so a fresh counter, is attached each time the
                        // device-info entry is bound.
                        private int upCounter = 0;

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only key releases change the count: a D-pad up release adds one, any
                            // other released key resets it to zero, and key presses leave it
                            // unchanged.
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_UP:
                                        upCounter++;
                                        break;
                                    default:
                                        upCounter = 0;
                                        break;
                                }
                            }

                            // Example: four up releases reach 4 and trigger the toggle; the
                            // sequence up, up, down, up resets at down and leaves the count at 1.
                            if (upCounter >= 4) {
                                upCounter = 0;
                                boolean hideAdvanceConfig = Utils.getCacheBoolean("hideAdvanceConfig", true);
                                Utils.setCache("hideAdvanceConfig", !hideAdvanceConfig);
                                SettingActivityV3.this.refreshList();
                            }

                            // Returning false lets the normal key handling, such as moving focus,
                            // still run.
                            return false;
                        }
                    });
                }
            }
        };

        rvSettingGrid.setAdapter(adapter);
        adapter.addItems(items);
    }

    /**
     * Loads a drawable from the activity's resources without passing a theme.
     */
    public Drawable getDrawableById(int id) {
        return super.getResources().getDrawable(id);
    }

    /**
     * Rebuilds items in place under the current flag and hands the same list to the adapter again.
     */
    public void refreshList() {
        buildData();
        adapter.addItems(items);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The adapter is null until initRecyclerView has run in onCreate.
        if (adapter != null) {
            adapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
