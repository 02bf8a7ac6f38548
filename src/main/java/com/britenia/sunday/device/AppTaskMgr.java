/*
 * Keeps an MQTT subscription for the logged-in user and brings the app's task to the front when
 * certain messages arrive. When the daemon service is enabled, a receiver waits for the login
 * broadcast, reads user, enterprise and broker URI from the cache, builds three topics and starts
 * MQTT on a single background thread. Matching messages go through judgeMsg to ChangeMainPage,
 * which posts to the main thread and either moves an existing task forward or launches the main
 * activity. The client is one static field, replaced on each login.
 */
package com.britenia.sunday.device;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class AppTaskMgr {

    private static final String TAG = "AppTaskMgr";
    /**
     * Main-thread handler; every foreground and background switch is posted here so activity and
     * broadcast calls run on the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Built in the static initializer, so DevicePlugin must already hold a context when this class
     * first loads.
     */
    private static ChangeMainPage changeMainPage = new ChangeMainPage(DevicePlugin.i().getContext());
    private static MqttAsyncClient mqttClient;


    /**
     * One thread runs startMqtt calls in turn, so two quick logins replace the client one after
     * the other, never at the same time.
     */
    private static final ExecutorService service = Executors.newSingleThreadExecutor();

    /**
     * 启动 mqtt，订阅相关频道
     *
     * @param topicList 主题列表，如果要收通知，订阅 device/channel/{userId}
     */
    private static void startMqtt(String mqttUri, List<String> topicList) {
        if (TextUtils.isEmpty(mqttUri)) {
            Log.w(TAG, "MqttUri is empty");
            return;
        }
        // The previous client is disconnected and closed before being replaced, and a failure to close is ignored.
        if (mqttClient != null) {
            try {
                if (mqttClient.isConnected()) {
                    // waitForCompletion blocks this executor thread until the disconnect finishes,
                    // before close runs.
                    mqttClient.disconnect().waitForCompletion();
                }
                mqttClient.close();
            } catch (Exception e) {
            }
        }
        Log.i(TAG, "startMqtt " + mqttUri);
        Log.i(TAG, "listen topics " + topicList);

        try {
            // A random client id per start makes each session a new client to the broker.
            String clientId = UUID.randomUUID().toString();
            mqttClient = new MqttAsyncClient(mqttUri, clientId, new MemoryPersistence());
            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setConnectionTimeout(20);
            connOpts.setUserName("java-mqtt");
            connOpts.setPassword("<MQTT_PASSWORD>".toCharArray());
            // Automatic reconnect with a clean session: the broker keeps no subscriptions across a
            // reconnect, which is why connectComplete subscribes again every time.
            connOpts.setAutomaticReconnect(true);
            connOpts.setKeepAliveInterval(60);
            connOpts.setCleanSession(true);
            mqttClient.setCallback(new MqttCallbackExtended() {

                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Runs after the first connect and after each automatic reconnect; all topics
                    // are subscribed at QoS 2 in one call, and a subscribe failure is silently
                    // dropped.
                    if (mqttClient != null && mqttClient.isConnected()) {
                        int length = topicList.size();
                        String[] topics = new String[length];
                        int[] qos = new int[length];
                        for (int i = 0; i < length; i++) {
                            topics[i] = topicList.get(i);
                            qos[i] = 2;
                        }
                        try {
                            mqttClient.subscribe(topics, qos);
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.w(TAG, "connectionLost: ", cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // Only exact matches of the login topics pass, since the list holds no
                    // wildcards.
                    if (topicList.contains(topic)) {
                        Log.i(TAG, "messageArrived " + topic);
                        judgeMsg(topic, message.toString());
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            mqttClient.connect(connOpts, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, "Connect success. " + clientId);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.i(TAG, "Connect failure. " + clientId);
                }
            });
        } catch (MqttException me) {
            me.printStackTrace();
            Log.i(TAG, "connect - ex: " + me.getMessage());
            // On a construction or connect error the field is cleared, so the next login starts
            // from scratch.
            mqttClient = null;
        }
    }

    private static void judgeMsg(String topic, String msg) {
        if (topic == null) {
            return;
        }
        // The personal channel needs a JSON body whose msgType is NoticeAdd, while any message on
        // a publishv2 topic brings the app forward without reading the body. For example,
        // device/channel/42 with {"msgType":"NoticeAdd"} triggers it, and any other type is
        // ignored.
        if (topic.startsWith("device/channel/")) {
            String msgType = parseMsgType(msg);
            if ("NoticeAdd".equals(msgType)) {
                bringToForeground();
            }
        } else if (topic.startsWith("publishv2/")) {
            bringToForeground();
        }
    }

    private static String parseMsgType(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            // optString gives an empty string when the key is absent, and a body that is not JSON
            // returns null; neither equals NoticeAdd.
            return json.optString("msgType");
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * 停止 mqtt
     */
    private static void stopMqtt() {
        if (mqttClient != null) {
            try {
                mqttClient.close();
            } catch (MqttException e) {
                // ignore
            }
        }
    }

    private static boolean remoteProcessWebViewEnabled() {
        return CacheHelper.getCacheBoolean(DevicePlugin.i().getContext(), "app.feature.subprocesswebview", true);
    }

    private static class LoginReceiver extends BroadcastReceiver {

        /**
         * One shared instance, so registration can first unregister the same object.
         */
        private static LoginReceiver receiver = new LoginReceiver();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.britenia.sunday.event.onUserLogin")) {
                Log.i(TAG, "onReceive " + action);
                final String userId = CacheHelper.getCacheString(context, "UserId", null);
                final String enterpriseId = CacheHelper.getCacheString(context, "EnterpriseId", null);
                final String mqttUri = CacheHelper.getCacheString(context, "TcpMqttUri", null);

                // All three cached values are required; a login missing any of them leaves the
                // current MQTT client untouched.
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(enterpriseId) || TextUtils.isEmpty(mqttUri)) {
                    Log.w(TAG, "userId, enterpriseId or mqttUri is empty");
                    Log.w(TAG, "userId " + userId);
                    Log.w(TAG, "enterpriseId " + enterpriseId);
                    Log.w(TAG, "mqttUri " + mqttUri);
                    return;
                }

                // For example, user 42 in enterprise 7 gives device/channel/42,
                // publishv2/7/device/42 and publishv2/7, and messageArrived accepts only these.
                final List<String> topicList = new ArrayList<>();
                topicList.add("device/channel/" + userId);
                topicList.add("publishv2/" + enterpriseId + "/device/" + userId);
                topicList.add("publishv2/" + enterpriseId);

                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        startMqtt(mqttUri, topicList);
                    }
                });
            }
        }

        private static void registerOnLoginReceiver(Context context) {
            try {
                // Unregistering first keeps repeated calls from stacking registrations; the
                // exception thrown for a receiver that is not registered is ignored.
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.britenia.sunday.event.onUserLogin");
                context.registerReceiver(receiver, filter);
                Log.i(TAG, "registerOnLoginReceiver");
            } catch (Exception e) {
            }
        }
    }

    private static class ChangeMainPage {

        private final Context context;

        public ChangeMainPage(Context context) {
            this.context = context;
        }

        public void startMainActivity() {
            try {
                Intent mainIntent = new Intent();
                // The target class depends on the cached app.feature.subprocesswebview flag,
                // default true, which is read on every launch.
                mainIntent.setClassName(context, getTargetMainActivity());
                // NEW_TASK is needed because this context need not be an Activity.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            } catch (Exception e) {
                //ignore
            }
        }

        private String getTargetMainActivity() {
            return remoteProcessWebViewEnabled() ? "com.britenia.sunday.activities.remote.RemoteMainActivity" : "com.britenia.sunday.activities.local.MainActivity";
        }

        public void bringToForeground() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If the app is already in front there is nothing to do. Otherwise an existing
                    // task of this package is moved forward, and the main activity is started
                    // fresh only when none is found or the lookup throws.
                    if (isForeground()) {
                        Log.i(TAG, "is foreground: true");
                        return;
                    }

                    try {
                        String packageName = context.getPackageName();
                        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        // Scans up to 100 tasks and takes the first whose top activity belongs to
                        // this package.
                        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(100);
                        for (ActivityManager.RunningTaskInfo task : taskList) {
                            if (task.topActivity.getPackageName().equals(packageName)) {
                                activityManager.moveTaskToFront(task.id, 0);
                                Log.i(TAG, "bringToForeground task finished");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "bringToForeground exception", e);
                    }

                    startMainActivity();
                    Log.i(TAG, "bringToForeground activity finished");
                }
            });
        }

        private boolean isForeground() {
            // Matches on the application's process name, so another process of the app being in
            // front does not count.
            final String packageName = context.getApplicationInfo().processName;

            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // Both foreground importance and a name match are required.
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (appProcess.processName.equals(packageName)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "isForeground exception", e);
            }
            return false;
        }

        public void moveToBackground() {
            // Sends a broadcast restricted to this package; nothing here moves a task itself.
            mHandler.post(() -> {
                Context context = DevicePlugin.i().getContext();
                Intent backToHome = new Intent();
                backToHome.setPackage(context.getPackageName());
                backToHome.setAction("com.britenia.sunday.FORCE_BACKGROUND");
                context.sendBroadcast(backToHome);
            });
        }
    }

    public static void registerOnLoginReceiver() {
        // The receiver is registered only when Info.isDaemonServiceEnabled returns true; otherwise
        // logins start no MQTT client.
        if (Info.isDaemonServiceEnabled()) {
            LoginReceiver.registerOnLoginReceiver(DevicePlugin.i().getContext());
        }
    }

    public static void bringToForeground() {
        changeMainPage.bringToForeground();
    }

    public static void moveToBackground() {
        changeMainPage.moveToBackground();
    }
}
