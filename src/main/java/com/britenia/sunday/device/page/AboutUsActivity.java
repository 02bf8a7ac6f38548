/*
 * Shows an About screen. It picks a portrait or landscape layout, wires a protocol button and a
 * back button, and fills a vertical list with label/value rows. When Info.getSpCode() returns
 * "1212", the QR image, the slogan and the row set are swapped for an alternate set. The protocol
 * button opens ProtocolActivity by launching the host's proxy activity with extras carrying the
 * target class name and the plugin id.
 */
package com.britenia.sunday.device.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Info;
import com.britenia.sunday.device.R;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.ui.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

public class AboutUsActivity extends BasePluginActivity {

    private Button btnProtocal;

    private Button btnBack;
    private RecyclerView rv_Info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout depends on DeviceInfo.isVerticalScreen; both layouts need the view ids looked up
        // below.
        if (DeviceInfo.isVerticalScreen(getSelfActivity())) {
            setContentView(R.layout.activity_aboutus_vertical);
        } else {
            setContentView(R.layout.activity_aboutus);
        }
        rv_Info=findViewById(R.id.rv_info);
        // Keeps the list out of focus handling; focus is requested for the protocol button
        // instead.
        rv_Info.setFocusable(false);
        btnProtocal = findViewById(R.id.btn_protocal);
        if(LanguageHelper.isEnglishLocale(getSelf())){
            // The button still gets a listener and a focus request below, but a GONE view can't
            // take focus.
            btnProtocal.setVisibility(View.GONE);
        }
        if ("1212".equals(Info.getSpCode())) {
            findViewById(R.id.device_qrcode).setBackgroundResource(R.drawable.pswl_qrcode);
            ((TextView)findViewById(R.id.device_slogan)).setText("万屏互联\n让屏幕秒变广告机、电子相册");
        }
        btnProtocal.setFocusable(true);
        btnProtocal.requestFocus();
        btnProtocal.setOnClickListener(view -> {
            // "secret" is sent as the "key" extra of the launched intent.
            startProtocalActivity("secret");
        });
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> {
            finish();
        });

        initRecyclerView();
    }

    /**
     * Plugin activities are started through the host. The proxy class from the plugin environment
     * is launched with the host context, and the extras "activityClass" and "pluginId" carry the
     * target class name and this plugin's id. If the host gives no proxy class, error "2031" is
     * reported and nothing is launched.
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
        Context context = pluginEnv.getHostContext();
        Intent mIntent = new Intent(context, proxyActivityClass);
        mIntent.putExtra("activityClass", clazzName);
        mIntent.putExtra("pluginId", DevicePlugin.i().id());
        // 因为context并非通过startActivity的方式启动，所以intent需要设置Intent的flag（必须）
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("key", key);
        context.startActivity(mIntent);
    }

    private void initRecyclerView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getSelf(), RecyclerView.VERTICAL, false);
        rv_Info.setLayoutManager(mLayoutManager);
        AboutUsAdapter mAdapter = new AboutUsAdapter();
        rv_Info.setAdapter(mAdapter);

        rv_Info.addItemDecoration(new DividerItemDecoration(getSelf(),DividerItemDecoration.VERTICAL));
        // addItems doesn't notify the adapter; the rows appear because they are added in onCreate,
        // before the list is first laid out.
        mAdapter.addItems(initData());
    }

    /**
     * Both branches start with the app version row. The "1212" branch gives four rows with fixed
     * vendor text, and the other branch gives six, adding website and broadcast filing rows.
     */
    private List<AboutUsAdapter.DataItem> initData() {
        List<AboutUsAdapter.DataItem> datas = new ArrayList<>();
        if ("1212".equals(Info.getSpCode())) {
            datas.add(new AboutUsAdapter.DataItem(getString(R.string.device_about_version), Info.getAppVersion()));
            datas.add(new AboutUsAdapter.DataItem(getString(R.string.device_about_vendorname), "示例科技有限公司"));
            datas.add(new AboutUsAdapter.DataItem(getString(R.string.device_about_telephone), "400-000-0000"));
            datas.add(new AboutUsAdapter.DataItem("软件备案号:", "ICP备00000000号-1A"));
        } else {
            datas.add(new AboutUsAdapter.DataItem(getString(R.string.device_about_version), Info.getAppVersion()));
            datas.add(new AboutUsAdapter.DataItem(getString(R.string.device_about_vendorname), getString(R.string.device_about_britenia)));
            datas.add(new AboutUsAdapter.DataItem(getString(R.string.device_about_website), "https://vendor.example"));
            datas.add(new AboutUsAdapter.DataItem(getString(R.string.device_about_telephone), "010-00000000"));
            datas.add(new AboutUsAdapter.DataItem("ICP备案号:", "ICP备00000000号-1A"));
            datas.add(new AboutUsAdapter.DataItem("广电备案号:", "视听备【0000】B0000"));
        }
        return datas;
    }

    public static class AboutUsAdapter extends RecyclerView.Adapter<AboutUsAdapter.VH> {

        /**
         * Append-only backing list; the position passed to onBindViewHolder indexes it directly.
         */
        private final List<DataItem> mDatas = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            DataItem dataItem = mDatas.get(position);
            holder.tvKey.setText(dataItem.getKey());
            holder.tvValue.setText(dataItem.getValue());
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.aboutus_item, parent, false);
            return new VH(v);
        }

        /**
         * Null or empty input is ignored; otherwise items are appended after any existing ones,
         * with no duplicate check.
         */
        public void addItems(List<DataItem> datas) {
            if (datas == null || datas.isEmpty()) {
                return;
            }
            mDatas.addAll(datas);
        }

        /**
         * Mutable label/value pair; changing it after binding doesn't update a shown row until
         * that row is bound again.
         */
        public static class DataItem {
            public String key;
            public String value;

            public DataItem(String key, String value) {
                this.key = key;
                this.value = value;
            }

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        /**
         * Holds the two text views found in aboutus_item, so binding doesn't search the view tree
         * each time.
         */
        public static class VH extends RecyclerView.ViewHolder {

            public TextView tvKey;
            public TextView tvValue;

            public VH(@NonNull View v) {
                super(v);
                this.tvKey = v.findViewById(R.id.tv_about_key);
                this.tvValue = v.findViewById(R.id.tv_about_value);
            }
        }
    }
}
