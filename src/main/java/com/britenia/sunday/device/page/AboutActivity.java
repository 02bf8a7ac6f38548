/*
 * Shows a read-only list of application and device details in a vertical RecyclerView with
 * dividers between rows. onCreate inflates the layout and then calls initView. initView attaches
 * the layout manager, adapter and divider decoration, then gives the adapter the rows built by
 * initData. Each row pairs a label with a value string, and rows with an empty value mark where
 * the application and device groups begin.
 */
package com.britenia.sunday.device.page;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.device.AppConfig;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.page.adapters.DeviceInfoAdapter;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BasePluginActivity {
    private RecyclerView rvAbout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // initView must run after setContentView, because findViewById only finds rv_about once
        // the layout has been inflated.
        initView();
    }

    private void initView(){
        rvAbout = this.findViewById(R.id.rv_about);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getSelf(),RecyclerView.VERTICAL,false);
        rvAbout.setLayoutManager(layoutManager);
        DeviceInfoAdapter adapter = new DeviceInfoAdapter(getSelf());
        rvAbout.setAdapter(adapter);
        rvAbout.addItemDecoration(new DividerItemDecoration(getSelf(),DividerItemDecoration.VERTICAL));
        // The rows are supplied once, after the adapter is already attached, and nothing in this
        // activity adds or changes them afterwards.
        adapter.addItems(initData());
    }

    /**
     * Builds the rows in screen order: the list keeps exactly the order of the add calls, so
     * moving a pair of lines here moves that row on screen.
     */
    private List<DeviceInfoAdapter.DataItem> initData(){
        List<DeviceInfoAdapter.DataItem> datas = new ArrayList<>();
        // This row and the one at the device-information label carry an empty value and open the
        // two groups of rows.
        DeviceInfoAdapter.DataItem item = new DeviceInfoAdapter.DataItem("应用信息","");
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("帐号信息（ID）:", Info.getAccoutInfo());
        datas.add(item);
        // This is the only row built as a HideDataItem rather than a plain DataItem, so it follows
        // that subclass's behaviour in the adapter.
        item = new DeviceInfoAdapter.HideDataItem("版本号:", Info.getAppVersion());
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("构建时间:", Info.getBuildDateAsString());
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("内核版本:", Info.getEngine());
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("硬件ID:", DevicePlugin.getHardwareId());
        datas.add(item);
        // 设备信息
        item = new DeviceInfoAdapter.DataItem("设备信息", "");
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("分辨率:", Info.getScreenSize());
        datas.add(item);
        // DPI comes from this activity's own resources, while the resolution above comes from
        // Info.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        item = new DeviceInfoAdapter.DataItem("DPI:", String.valueOf(dm.densityDpi));
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("本机IP:", Info.getLocalIp());
        datas.add(item);
        // The system version row is skipped when the flavor channel equals the string tested here.
        // On that channel the list has one row fewer, and every later row moves up one position.
        if (!"huawei".equals(Info.getFlavorChannel())) {
            item = new DeviceInfoAdapter.DataItem("系统版本:", "Android " + Build.VERSION.RELEASE);
            datas.add(item);
        }
        item = new DeviceInfoAdapter.DataItem("运行内存:", Info.getMemInfo());
        datas.add(item);
        // Storage is measured for the filesystem that holds this app's cache directory, passed as
        // an absolute path.
        item = new DeviceInfoAdapter.DataItem("内部存储:", Info.getStorageInfo(getSelf().getCacheDir().getAbsolutePath()));
        datas.add(item);

        item = new DeviceInfoAdapter.DataItem("LAN MAC地址:", Utils.getEthMac());
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("Wifi MAC地址:", Utils.getWlanMac());
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("PRODUCT:", Build.PRODUCT);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("支持ABI:", Info.getSupportAbi());
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("型号: ", Build.MODEL);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("SDK: ", String.valueOf(Build.VERSION.SDK_INT));
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("品牌:", Build.BRAND);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("基板:", Build.BOARD);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("设备标识:", Build.FINGERPRINT);
        datas.add(item);
        // This row reuses the version label from the application group but shows Build.ID, the
        // platform build identifier, not the app version.
        item = new DeviceInfoAdapter.DataItem("版本号:", Build.ID);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("制造商:", Build.MANUFACTURER);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("用户:", Build.USER);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("硬件:", Build.HARDWARE);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("主机地址:", Build.HOST);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("版本类型:", Build.TYPE);
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("序列号:", Build.SERIAL);
        datas.add(item);
        // Both launch-check rows turn AppConfig booleans into the literal strings "Yes" or "No".
        item = new DeviceInfoAdapter.DataItem("开机网络检查:", AppConfig.checkNetworkOnLaunch() ? "Yes" : "No");
        datas.add(item);
        item = new DeviceInfoAdapter.DataItem("开机磁盘检查:", AppConfig.checkStorageOnLaunch() ? "Yes" : "No");
        datas.add(item);
        return datas;
    }
}
