/*
 * Converts volume fractions between 0 and 1 into integer steps for a VolumeControl obtained from
 * VolumeFactory, and converts the current step back into a fraction. JSON requests pass through
 * changeVolume to the same setVolume path, and the step-up and step-down calls go straight to the
 * control.
 */
package com.britenia.sunday.device;

import android.content.Context;

import com.britenia.sunday.device.volume.VolumeControl;
import com.britenia.sunday.device.volume.VolumeFactory;
import com.britenia.sunday.plugin.base.Log;

import org.json.JSONObject;

public class VolumeHelper {

    private static final String TAG = "VolumeHelper";

    private final VolumeControl volumeControl;

    public VolumeHelper(Context context) {
        volumeControl = VolumeFactory.create(context);
    }

    private int getCurrentVolume() {
        return volumeControl.getCurrentVolume();
    }

    private int getMaxVolume() {
        return volumeControl.getMaxVolume();
    }

    /**
     * Keeps the older signature working by always showing the volume UI.
     */
    @Deprecated
    public boolean setVolume(double volume) {
        return setVolume(volume, true);
    }
    /**
     * 设置当前音量
     *
     * @param volume 当前音量值浮点数， 0~1 之间： 1 为调整到最大音量
     * @param showUI 是否显示UI
     */
    public boolean setVolume(double volume, boolean showUI) {
        // 参数校验
        if (volume < 0 || volume > 1) {
            return false;
        }

        int maxVolume = volumeControl.getMaxVolume();
        // Rounding up means any positive fraction gives at least one step; with a max of 15, 0.5
        // gives 8 and 0.01 gives 1.
        int newVolume = (int) Math.ceil(maxVolume * volume);
        int currentVolume = getCurrentVolume();
        // When the target matches the current step the control is not called, yet true is still
        // returned.
        if (newVolume == currentVolume) {
            Log.d(TAG, String.format("not change, skip set again"));
            return true;
        }

        volumeControl.setVolume(newVolume, showUI);
        Log.d(TAG, String.format("update volume %s ---> %s", currentVolume, newVolume));
        return true;
    }


    /**
     * A missing or negative "volume" value does nothing, and values above 1 are rejected by
     * setVolume; "showUI" defaults to true.
     */
    public void changeVolume(JSONObject innerArgs) {
        if (innerArgs == null) {
            return;
        }
        double volume = innerArgs.optDouble("volume", -1);
        boolean showUI = innerArgs.optBoolean("showUI", true);
        if (volume < 0) {
            return;
        }
        setVolume(volume, showUI);
    }

    public double getVolumeValue() {
        int current = getCurrentVolume();
        int max = getMaxVolume();
        // Multiplying by 1.0 forces floating-point division, so a current step of 8 out of 15
        // returns about 0.533 rather than 0.
        return current * 1.0 / max;
    }

    public void volumeDown() {
        volumeControl.volumeDown();
    }

    public void volumeUp() {
        volumeControl.volumeUp();
    }
}
