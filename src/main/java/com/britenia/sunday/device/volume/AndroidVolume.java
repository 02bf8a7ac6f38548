/*
 * Controls the music stream volume through the platform AudioManager, caching the stream's maximum
 * once at construction. volumeUp and volumeDown read the current level, step it by one clamped to
 * [0, max] and go through setVolume, which checks the range before calling the platform. Errors
 * are logged and reported as 0 or false rather than thrown.
 */
package com.britenia.sunday.device.volume;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

class AndroidVolume implements VolumeControl {

    private static final String TAG = "AndroidVolumeCtrl";

    private final Context mContext;
    private final AudioManager audioManager;
    /**
     * Read once in the constructor and used by setVolume as the inclusive upper bound.
     */
    private final int streamMaxVolume;

    public AndroidVolume(Context context) {
        mContext = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getCurrentVolume() {
        try {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.w(TAG, "getCurrentVolume error ", e);
        }
        // Reached only when the query throws, so callers cannot tell a failed read from a muted
        // stream.
        return 0;
    }

    @Override
    public int getMaxVolume() {
        return streamMaxVolume;
    }

    @Override
    public boolean setVolume(int volume) {
        return setVolume(volume, false);
    }

    @Override
    public boolean setVolume(int volume, boolean showUI) {
        if (volume >= 0 && volume <= streamMaxVolume) {
            // FLAG_SHOW_UI asks the system to show its volume panel, while 0 changes the level
            // silently.
            int flag = showUI ? AudioManager.FLAG_SHOW_UI : 0;
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, flag);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "setVolume error", e);
                return false;
            }
        } else {
            // Out-of-range values are rejected rather than clamped, so -1 or max + 1 returns
            // false.
            Log.w(TAG, String.format("volume should be in range[%s, %s]", 0, streamMaxVolume));
        }
        return false;
    }

    @Override
    public boolean volumeUp() {
        int currentVolume = getCurrentVolume();
        currentVolume += 1;
        // Clamps at the top: with a maximum of 15 and a current level of 15, 16 becomes 15, so
        // setVolume still returns true.
        int volume = Math.min(currentVolume, getMaxVolume());
        return setVolume(volume);
    }

    @Override
    public boolean volumeDown() {
        int currentVolume = getCurrentVolume();
        // Keeps a level of 0 at 0 instead of -1, which setVolume would reject.
        int volume = Math.max(currentVolume - 1, 0);
        return setVolume(volume);
    }

}
