/*
 * getNetState asks ConnectivityManager for the active NetworkInfo and maps its type onto NetState.
 * getValue gives the lowercase label of each state, for example "wifi" for WIFI.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Type of the active network connection.
 */
public class NetTools {

    public enum NetState {
        NONE("none"), WIFI("wifi"), ETHERNET("ethernet"), MOBILE("mobile"), OTHER("other");

        private final String value;

        NetState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static NetState getNetState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service, no active network, or a network that exists but is not connected all
        // yield NONE.
        if (info == null || !info.isConnected()) {
            return NetState.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetState.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetState.ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                return NetState.MOBILE;
            // Any other transport type, such as Bluetooth or VPN, falls back to OTHER rather than
            // NONE.
            default:
                return NetState.OTHER;
        }
    }
}
