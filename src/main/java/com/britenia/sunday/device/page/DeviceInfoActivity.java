/*
 * Builds a read-only device information page. A DeviceInfoRecyclerView is created in code, added
 * to the root layout at full size, and filled once with label/value rows from initData. The rows
 * cover account, versions, hardware id, screen, network, OS, memory, storage, MAC addresses, build
 * fields, H.264 instance count, channel and offline mode; some rows are added only under
 * conditions. The back button finishes the page.
 */
package com.britenia.sunday.device.page;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.britenia.sunday.device.DeviceId;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.HarmonyHelper;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.info.MediaCodecUtils;
import com.britenia.sunday.device.page.adapters.DeviceInfoAdapter;
import com.britenia.sunday.device.page.views.DeviceInfoRecyclerView;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.FeatureControl;
import com.britenia.sunday.plugin.base.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息页面
 */
public class DeviceInfoActivity extends BasePluginActivity {
    /**
     * 根布局
     */
    private RelativeLayout mLayout;

    /**
     * 标题返回键
     */
    private Button mBtn_back;

    private DeviceInfoRecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        initView();
    }

    private void initView() {
        mLayout = findViewById(R.id.rl_deviceinfo);

        // Created in code rather than inflated, and sized to fill the root layout.
        recyclerView = new DeviceInfoRecyclerView(getSelf());
        mLayout.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mBtn_back = findViewById(R.id.btn_return);
        mBtn_back.setOnClickListener(v -> {
            finish();
        });

        // 设备信息列表
        DeviceInfoAdapter adapter = new DeviceInfoAdapter(getSelf());
        recyclerView.setAdapter(adapter);
        // The adapter is attached first and the rows are added afterwards; initData runs
        // synchronously here inside onCreate.
        adapter.addItems(initData());

        // Initial focus goes to the back button.
        mBtn_back.requestFocus();
    }

    private List<DeviceInfoAdapter.DataItem> initData() {
        List<DeviceInfoAdapter.DataItem> datas = new ArrayList<>();
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_account), Info.getAccoutInfo()));
        // The version row alone uses HideDataItem; every other row is a plain DataItem.
        datas.add(new DeviceInfoAdapter.HideDataItem(getString(R.string.device_info_version), Info.getAppVersion()));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_builddate), Info.getBuildDateAsString()));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_engine), Info.getEngine()));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_hardwareid), DeviceId.get(getSelf())));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_uiresolution), Info.getUISize()));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_screenresolution), Info.getDisplaySize()));
        // This and several later rows use hard-coded labels instead of string resources.
        datas.add(new DeviceInfoAdapter.DataItem("旋转角度", String.valueOf(DeviceInfo.getRotateDegree(getSelf()))));
        datas.add(new DeviceInfoAdapter.DataItem("DPI", String.valueOf(getResources().getDisplayMetrics().densityDpi)));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_ip), Info.getLocalIp()));
        // On HarmonyOS the version and API rows come from HarmonyHelper; otherwise they use
        // "Android " plus Build.VERSION.RELEASE and Build.VERSION.SDK_INT.
        if (HarmonyHelper.isHarmonyOs()) {
            datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_systemversion), "HarmonyOS " + HarmonyHelper.getSystemName()));
            datas.add(new DeviceInfoAdapter.DataItem("API", String.valueOf(HarmonyHelper.getApiVersion())));
        } else {
            datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_systemversion), "Android " + Build.VERSION.RELEASE));
            datas.add(new DeviceInfoAdapter.DataItem("API", String.valueOf(Build.VERSION.SDK_INT)));
        }
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_ram), Info.getMemInfo()));
        // Internal storage is measured at the cache directory path, external storage at
        // StorageUtils' storage directory.
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_storage), Info.getStorageInfo(getSelf().getCacheDir().getAbsolutePath())));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_exstorage), Info.getStorageInfo(StorageUtils.getStorageDir(getSelf()))));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_lanmac), Utils.getEthMac()));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_wifimac), Utils.getWlanMac()));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_brand), Build.BRAND));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_model), Build.MODEL));
        datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_manufacturer), Build.MANUFACTURER));
        datas.add(new DeviceInfoAdapter.DataItem("固件版本号", Build.DISPLAY));

        int instances = MediaCodecUtils.getH264MaxSupportedInstances();
        // A count of zero or less leaves the row out.
        if (instances > 0) {
            datas.add(new DeviceInfoAdapter.DataItem("视频支持个数", String.valueOf(instances)));
        }

        // The channel row appears only when no sp code is set.
        if (TextUtils.isEmpty(Info.getSpCode())) {
            datas.add(new DeviceInfoAdapter.DataItem(getString(R.string.device_info_channel), Info.getFlavorChannel()));
        }

        datas.add(new DeviceInfoAdapter.DataItem("离线模式", getOfflineModeVersion()));

        return datas;
    }

    public String getOfflineModeVersion() {
        Context context = getSelf();
        // V2 is checked before v1, so a device with both reports v2. The stored app.offline.mode
        // flag defaults to true under v2 and to false under v1, so with nothing cached v2 reports
        // "v2" but v1 reports the not-enabled text.
        if (FeatureControl.isOfflineModeV2Enabled(context)) {
            boolean enabled = CacheHelper.getCacheBoolean(DevicePlugin.i().getContext(), "app.offline.mode", true);
            if (!enabled) {
                return "未开启";
            }
            return "v2";
        } else if (FeatureControl.isOfflineModeV1Enabled(context)) {
            boolean enabled = CacheHelper.getCacheBoolean(DevicePlugin.i().getContext(), "app.offline.mode", false);
            if (!enabled) {
                return "未开启";
            }
            return "v1";
        }
        // With neither feature enabled, the not-supported text is returned.
        return "不支持";
    }
}
