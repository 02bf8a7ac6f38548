/*
 * Chooses a VolumeControl from the build identifiers. A case-insensitive match on either the brand
 * or the model string yields HisenseVolume, and every other device gets AndroidVolume.
 */
package com.britenia.sunday.device.volume;

import android.content.Context;
import android.text.TextUtils;

public class VolumeFactory {

    /**
     * 获取音量控制器
     */
    public static VolumeControl create(Context context) {
        final String brand = android.os.Build.BRAND;
        // Lowercasing first makes the comparison case-insensitive, and the null check comes first
        // so a missing brand never reaches toLowerCase.
        if (brand != null && TextUtils.equals(brand.toLowerCase(), "hisense")) {
            return new HisenseVolume(context);
        }
        final String model = android.os.Build.MODEL;
        if (model != null && TextUtils.equals(model.toLowerCase(), "vidaa_tv")) {
            return new HisenseVolume(context);
        }
        return new AndroidVolume(context);
    }

}
