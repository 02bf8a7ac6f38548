/*
 * Settings screen for a UDP play-control feature. It toggles an on/off flag, edits the server host
 * and port and the local port, and picks a serial port, all stored through CacheHelper under
 * string keys. onCreate picks a layout by screen orientation, wires the toggle, then runs the
 * server, host and serial-port initializers. Each initializer reads its stored value, shows it and
 * installs a save or change handler. Save handlers check the port range and write only values that
 * differ from what is stored, and picking a serial port stores the path and re-runs the serial
 * setup.
 */
package com.britenia.sunday.device.page;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import android_serialport_api.SerialPortFinder;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.device.AlertDialog;
import com.britenia.sunday.device.R;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Numbers;
import com.britenia.sunday.plugin.base.ScreenUtils;
import com.britenia.sunday.plugin.base.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 播放控制配置页面
 */
public class PlayerControlConfigActivity extends BasePluginActivity {
    /**
     * Shows whether the play-control flag is on; configBtn refreshes it together with
     * btnStateSwitch.
     */
    private TextView tvFeatureState;
    private Button btnStateSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout=R.layout.activity_playcc;
        // Both layouts must define the same view ids, since the lookups below do not branch on
        // orientation.
        if(DeviceInfo.isVerticalScreen(getSelf())){
            layout=R.layout.activity_playcc_v;
        }
        setContentView(layout);

        tvFeatureState = findViewById(R.id.tv_player_control_feature_state);
        btnStateSwitch = findViewById(R.id.btn_state_switch);
        // Sets the labels from the stored flag before any click happens.
        configBtn();
        btnStateSwitch.setOnClickListener(v -> {
            // The flag is read from the cache on each click, not from a field, so the stored value
            // decides the new state; its inverse is written and the labels are redrawn.
            boolean state= CacheHelper.getCacheBoolean(getSelf(), "app.features.udp.playcontrol", false);
            CacheHelper.putCacheBoolean(getSelf(),"app.features.udp.playcontrol",!state);
            configBtn();
        });

        findViewById(R.id.btn_page_back).setOnClickListener(v -> finish());


        initServerConfig();
        initHostConfig();

        initSerialPortConfig();
    }

    /**
     * Lists serial devices, shows the stored port, and binds the change button. When no devices
     * are found it shows "未找到" and returns before binding, so the button gets no handler.
     */
    private void initSerialPortConfig(){
        TextView tvCurrPort = findViewById(R.id.tv_curr_port);
        final SerialPortFinder finder=new SerialPortFinder();
        final String[] devicesPath = finder.getAllDevicesPath();
        if(devicesPath==null || devicesPath.length==0){
            tvCurrPort.setText("未找到");
            return;
        }
        // The first device is only a default for when "serial.port" has never been saved; a saved
        // path is shown even if it no longer appears in devicesPath.
        String defaultVal=devicesPath[0];
        final String port = CacheHelper.getCacheString(getSelf(), "serial.port", defaultVal);
        tvCurrPort.setText(port);

        // Each call replaces the previous listener, so re-running this method after a selection
        // rebinds the button to the freshly scanned list.
        findViewById(R.id.btn_change_port).setOnClickListener(view -> {

            showPortAlert(devicesPath);
        });
    }

    private void showPortAlert(final String[] devicesPath){
        RecyclerView recyclerView=new RecyclerView(getSelf());
        recyclerView.setBackgroundColor(Color.WHITE);
        LinearLayoutManager manager=new LinearLayoutManager(getSelf(),LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(manager);
        SerialPortAdapter adapter=new SerialPortAdapter(getSelf(),devicesPath);
        recyclerView.setAdapter(adapter);
        final AlertDialog.Builder listDialog=new AlertDialog.Builder(getSelf());
        listDialog.setTitle("请选择串口");
        listDialog.setView(recyclerView);
        // The listener is attached after show() because it needs the returned dialog to dismiss
        // it.
        final AlertDialog dialog = listDialog.show();
        adapter.setListener(new SerialPortAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                dialog.dismiss();
                // position indexes the same array that was given to the adapter, so it stays in
                // range.
                String port=devicesPath[position];
                CacheHelper.putCacheString(getSelf(), "serial.port", port);
                // Re-running the setup refreshes tv_curr_port from the newly stored value.
                initSerialPortConfig();
            }
        });
    }

    /**
     * The button text names the action, which is the opposite of the current state, while the
     * label names the state: a stored true gives button "关闭" and label "开启".
     */
    private void configBtn() {
        boolean state= CacheHelper.getCacheBoolean(getSelf(), "app.features.udp.playcontrol", false);
        btnStateSwitch.setText(state?"关闭":"开启");
        tvFeatureState.setText(state?"开启":"关闭");
    }

    private void initServerConfig(){
        final EditText etServerIp=findViewById(R.id.et_server_ip);
        final EditText etServerPort=findViewById(R.id.et_server_port);
        // With nothing stored, the IP field is prefilled with the local address cut after its last
        // dot (see makeServerIpPrefix), or left empty if no IPv4 address is found.
        final String serverHost=CacheHelper.getCacheString(getSelf(), "udp.server.host", makeServerIpPrefix());
        etServerIp.setText(serverHost);
        // 8800 is the default when no server port has been saved; the host port uses the same
        // default.
        final int serverPort=CacheHelper.getCacheInt(getSelf(),"udp.server.port",8800);
        etServerPort.setText(String.valueOf(serverPort));
        View btnServerSave=findViewById(R.id.btn_server_save);
        btnServerSave.setOnClickListener(view -> {
            // -1 is the fallback passed to Numbers.parseInt; it and every value outside 1-65535 are
            // rejected here.
            final int port = Numbers.parseInt(etServerPort.getText().toString(), -1);
            if(port<1||port>65535){
                Toast.makeText(getSelf(),"端口号配置错误",Toast.LENGTH_SHORT).show();
                return;
            }
            final String ip=etServerIp.getText().toString();
            // Only emptiness is checked; the IP text is stored as typed.
            if(TextUtils.isEmpty(ip)){
                Toast.makeText(getSelf(),"IP配置错误",Toast.LENGTH_SHORT).show();
                return;
            }

            // compare against the currently stored values, not the ones read when the page opened
            if(!TextUtils.equals(ip,CacheHelper.getCacheString(getSelf(),"udp.server.host",serverHost))){
                CacheHelper.putCacheString(getSelf(),"udp.server.host",ip);
            }
            if(CacheHelper.getCacheInt(getSelf(),"udp.server.port",serverPort)!=port){
                CacheHelper.putCacheInt(getSelf(),"udp.server.port",port);
            }

            // Shown whenever validation passes, even when neither value changed.
            Toast.makeText(getSelf(),"保存成功",Toast.LENGTH_SHORT).show();

        });
    }

    /**
     * Shows the device's own IPv4 address read-only and lets only the local UDP port be edited and
     * saved.
     */
    private void initHostConfig(){
        final TextView tvHostIp=findViewById(R.id.tv_host_ip);
        tvHostIp.setText(getLocalIp());
        final EditText etHostPort=findViewById(R.id.et_host_port);
        int hostPort=CacheHelper.getCacheInt(getSelf(),"udp.host.port", 8800);
        etHostPort.setText(String.valueOf(hostPort));
        View btnHostSave=findViewById(R.id.btn_host_save);
        btnHostSave.setOnClickListener(view -> {
            final int port = Numbers.parseInt(etHostPort.getText().toString(), -1);
            if(port<1||port>65535){
                Toast.makeText(getSelf(),"端口号配置错误",Toast.LENGTH_SHORT).show();
                return;
            }
            // hostPort is only the fallback for a missing entry, so the comparison is made against
            // the currently stored port.
            if(port!=CacheHelper.getCacheInt(getSelf(),"udp.host.port",hostPort)){
                CacheHelper.putCacheInt(getSelf(),"udp.host.port",port);
            }
            Toast.makeText(getSelf(),"保存成功",Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Keeps everything up to and including the last dot of the local IP, so a.b.c.d becomes
     * "a.b.c.". Returns "" when there is no address or no dot.
     */
    private static String makeServerIpPrefix(){
        String localIp = getLocalIp();
        if(TextUtils.isEmpty(localIp)){
            return "";
        }
        int index=localIp.lastIndexOf(".");
        if(index<0){
            return "";
        }
        return localIp.substring(0,index+1);
    }


    /**
     * Walks every interface and its addresses in enumeration order and returns the first
     * non-loopback IPv4 address as dotted text. Returns "" when none is found or when enumeration
     * throws SocketException.
     */
    public static String getLocalIp(){
        try{
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()){
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()){
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address){
                        return ip.getHostAddress();
                    }
                }
            }
        }catch (SocketException ex){
            Log.e("PlayerControlConfig","获取本地ip地址失败");
            ex.printStackTrace();
        }
        return "";
    }



    /**
     * Shows one focusable, clickable TextView per device path and forwards each click, by
     * position, to the listener set with setListener.
     */
    private static class SerialPortAdapter extends RecyclerView.Adapter<VH>{
        private OnItemClickListener listener;
        private final Context context;
        private final String[] items;

        private SerialPortAdapter(Context context,String[] items){
            this.context=context;
            this.items=items;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView textView=new TextView(context);
            // Row styling: 36sp text, 10dp left padding, full width and a fixed 60dp height.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,  36);
            textView.setPadding(ScreenUtils.dp2px(context,10),0,0,0);
            textView.setBackgroundResource(R.drawable.listitem_round_selector);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2px(context,60)));
            textView.setFocusable(true);
            textView.setClickable(true);
            ColorStateList stateList;
            try {
                // Context.getColorStateList is available from API 23 (M); older releases go
                // through Resources.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    stateList= context.getColorStateList(R.color.tv_selector);
                }else{
                    stateList= context.getResources().getColorStateList(R.color.tv_selector);
                }
                textView.setTextColor(stateList);
            } catch (Exception e) {
                // Without the selector the text stays a fixed gray.
                textView.setTextColor(Color.DKGRAY);
            }
            textView.setGravity(Gravity.CENTER_VERTICAL);
            return new VH(textView);
        }

        @Override
        public void onBindViewHolder(VH holder, final int position) {
            // The holder's view is always the TextView built in onCreateViewHolder.
            TextView textView=(TextView)holder.itemView;
            textView.setText(items[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks made before setListener is called are ignored.
                    if(listener!=null){
                        listener.onItemClicked(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public interface OnItemClickListener{
            void onItemClicked(int position);
        }
    }
    private static class VH extends RecyclerView.ViewHolder {
        public VH(View itemView) {
            super(itemView);
        }
    }

}
