/*
 * Drives volume through a vendor audio object reached by reflection from the
 * com.jamdeo.tv.TvManager singleton, so nothing from that library is needed at compile time. The
 * constructor obtains that object and caches its maximum. Each later call looks up a method by
 * name on com.jamdeo.tv.AudioManager and invokes it on the stored object. Reflective failures are
 * caught and turned into 0, false or a default maximum. volumeUp and volumeDown step one unit
 * clamped to [0, max] and go through setVolume.
 */
package com.britenia.sunday.device.volume;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

class HisenseVolume implements VolumeControl {
    private static final String TAG = "HisenseVolumeHelper";

    /**
     * Stays -1 if the constructor's lookup throws, and no volume satisfies 0 <= v <= -1, so
     * setVolume then rejects every value.
     */
    private int maxVolume = -1;
    /**
     * Typed as Object because the vendor class is only resolved at run time, and null until the
     * constructor succeeds.
     */
    private Object audioManager = null;

    public HisenseVolume(Context context) {
        try {
            Class<?> tvManagerClazz = Class.forName("com.jamdeo.tv.TvManager");
            Method tvManagerInstanceMethod = tvManagerClazz.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null receiver.
            Object tvManager = tvManagerInstanceMethod.invoke(null);
            Method getAudioManagerMethod = tvManagerClazz.getMethod("getAudioManager", Context.class);
            audioManager = getAudioManagerMethod.invoke(tvManager, context);
            // Runs last because it needs audioManager to be set already.
            maxVolume = getMaxVolumeInternal();
        } catch (Exception e) {

        }
    }

    private int getMaxVolumeInternal() {
        try {
            Class<?> audioManagerClazz = Class.forName("com.jamdeo.tv.AudioManager");
            Method sdkGetMaxVolume = audioManagerClazz.getMethod("sdkGetMaxVolume");
            return (Integer) sdkGetMaxVolume.invoke(audioManager);
        } catch (Exception e) {

        }
        // Fallback maximum used when the reflective call throws.
        return 50;
    }

    private boolean setVolumeInternal(int volume) {
        try {
            Class<?> audioManagerClazz = Class.forName("com.jamdeo.tv.AudioManager");
            Method setVolume = audioManagerClazz.getMethod("setVolume", int.class);
            Object result = setVolume.invoke(audioManager, volume);
            // Unboxes a Boolean, so a null or non-Boolean result throws and falls through to
            // false.
            return (boolean) result;
        } catch (Exception e) {
            Log.w(TAG, "setVolume error", e);
        }
        return false;
    }

    @Override
    public int getMaxVolume() {
        return maxVolume;
    }

    @Override
    public int getCurrentVolume() {
        try {
            Class<?> audioManagerClazz = Class.forName("com.jamdeo.tv.AudioManager");
            Method getVolume = audioManagerClazz.getMethod("getVolume");
            return (int) getVolume.invoke(audioManager);
        } catch (Exception e) {
            Log.w(TAG, "getCurrentVolume error ", e);
        }
        // Any reflective failure, including a null result that cannot be unboxed, reads as 0.
        return 0;
    }

    @Override
    public boolean setVolume(int volume) {
        return setVolume(volume, false);
    }

    @Override
    public boolean setVolume(int volume, boolean showUI) {
        // Checks against the cached maximum, and showUI is not used on this path.
        if (volume >= 0 && volume <= getMaxVolume()) {
            return setVolumeInternal(volume);
        }
        return false;
    }

    @Override
    public boolean volumeUp() {
        int currentVolume = getCurrentVolume();
        currentVolume += 1;
        // With a maximum of 50 and a current level of 50, 51 is clamped back to 50.
        int volume = Math.min(currentVolume, getMaxVolume());
        return setVolume(volume);
    }

    @Override
    public boolean volumeDown() {
        int currentVolume = getCurrentVolume();
        int volume = Math.max(currentVolume - 1, 0);
        return setVolume(volume);
    }

}
