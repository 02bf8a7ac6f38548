// Stand-in for the host's plug-in zlzp-remoteCtrl (not served by any registry): keeps the power-on-boot mode.
package com.britenia.sunday.host;

import org.json.JSONObject;

/** Remote control plug-in: isPowerOnBoot answers what setPowerOnBoot stored. */
public class RemoteCtrlPlugin extends StandInPlugin {
    private boolean powerOnBoot;

    public RemoteCtrlPlugin() {
        super("zlzp-remoteCtrl", "appBootStart", "startWebLogServer", "shutdownWebLogServer");
    }

    @Override
    protected String answer(String func, JSONObject args) {
        if ("setPowerOnBoot".equals(func) && args != null) {
            powerOnBoot = args.optBoolean("modeEnable");
            return "SUCCESS";
        }
        if ("isPowerOnBoot".equals(func)) {
            return String.valueOf(powerOnBoot);
        }
        return super.answer(func, args);
    }
}
