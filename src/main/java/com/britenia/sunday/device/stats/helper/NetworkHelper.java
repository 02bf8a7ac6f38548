/*
 * Reports the network connection type with a 0–100 quality score derived from NetTools state, and
 * exposes the disconnect count kept by OfflineCounter.
 */
package com.britenia.sunday.device.stats.helper;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.britenia.sunday.device.statistics.OfflineCounter;
import com.britenia.sunday.plugin.base.NetTools;

public class NetworkHelper {

    public static int getDisconnectionTimes() {
        long count = OfflineCounter.getOfflineCount();
        // The narrowing cast wraps any count beyond the int range.
        return (int) count;
    }

    public static NetworkConn getNetworkConn(Context context) {
        NetTools.NetState state =  NetTools.getNetState(context);
        int quality = getQualityByNetState(context, state);
        return new NetworkConn(state, quality);
    }

    private static int getQualityByNetState(Context context, NetTools.NetState state) {
        int quality;
        if (state == NetTools.NetState.WIFI) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            int dbm = wi.getRssi();
            // With 100 levels, calculateSignalLevel maps the RSSI in dBm onto 0 to 99, so Wi-Fi
            // never reaches the 100 that other connected types get.
            quality = WifiManager.calculateSignalLevel(dbm, 100);
        } else if (state == NetTools.NetState.NONE) {
            quality = 0;
        } else {
            // Any connected state other than Wi-Fi is given full quality without a measurement.
            quality = 100;
        }
        return quality;
    }

    public static class NetworkConn {
        private NetTools.NetState type;
        private int quality;

        public NetworkConn(NetTools.NetState type, int quality) {
            this.type = type;
            this.quality = quality;
        }

        public NetTools.NetState getType() {
            return type;
        }

        public int getQuality() {
            return quality;
        }
    }
}
