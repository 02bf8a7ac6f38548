package com.britenia.sunday.device.volume;

/**
 * Levels run from 0 to getMaxVolume(). In both implementations here, volumeUp and volumeDown clamp
 * at the ends instead of failing.
 */
public interface VolumeControl {

    /**
     * 获取当前的音量大小
     */
    int getCurrentVolume();

    /**
     * 获取系统支持的最大音量
     */
    int getMaxVolume();

    /**
     * 设置音量大小
     *
     * @param volume 音量值, 要在范围 [0, {@link #getMaxVolume()}] 内，超出范围此方法会返回失败
     */
    boolean setVolume(int volume);

    /**
     * 设置音量大小
     *
     * @param volume 音量值, 要在范围 [0, {@link #getMaxVolume()}] 内，超出范围此方法会返回失败
     * @param showUI 调节音量时, 系统是否显示音量提示UI
     */
    boolean setVolume(int volume, boolean showUI);

    /**
     * 增加1单位音量
     *
     * @return 返回执行结果
     */
    boolean volumeUp();

    /**
     * 减少1单位音量
     *
     * @return 返回执行结果
     */
    boolean volumeDown();

}
