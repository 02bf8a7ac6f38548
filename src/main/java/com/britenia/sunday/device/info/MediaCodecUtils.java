/*
 * Looks up media codec details across Android versions. getMediaCodecList returns a small adapter
 * that lists codecs through the static MediaCodecList calls before API 21 and through a
 * MediaCodecList instance from API 21 on. getH264MaxSupportedInstances uses that adapter to find
 * the platform's default "video/avc" decoder and read how many instances of it can run at once. It
 * keeps the answer in a static field, so the decoder is created only while no answer is stored.
 */
package com.britenia.sunday.device.info;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.britenia.sunday.plugin.base.Log;

import java.io.IOException;

public class MediaCodecUtils {

  /**
   * Common view of the codec list so callers need not branch on API level; getCodecInfoByName
   * returns null when no codec has the given name.
   */
  private interface MediaCodecListCompat {
    int getCodecCount();

    MediaCodecInfo getCodecInfoAt(int index);

    MediaCodecInfo getCodecInfoByName(String name);
  }

  private static final class MediaCodecListCompatV16 implements MediaCodecListCompat {

    @SuppressWarnings("deprecation")
    @Override
    public int getCodecCount() {
      return MediaCodecList.getCodecCount();
    }

    @SuppressWarnings("deprecation")
    @Override
    public MediaCodecInfo getCodecInfoAt(int index) {
      if (index < 0) throw new IndexOutOfBoundsException("index must be >= 0");
      return MediaCodecList.getCodecInfoAt(index);
    }

    @Override
    public MediaCodecInfo getCodecInfoByName(String name) {
      if (name == null) throw new NullPointerException("name is null");

      int count = getCodecCount();
      // Linear scan by exact, case-sensitive name; each step goes back to the static list.
      for (int i = 0; i < count; i++) {
        MediaCodecInfo info = getCodecInfoAt(i);
        if (name.equals(info.getName())) {
          return info;
        }
      }
      return null;
    }
  }

  private static final class MediaCodecListCompatV21 implements MediaCodecListCompat {

    /**
     * Filled on first use and then reused, but only for the life of this instance.
     */
    private MediaCodecInfo[] mediaCodecInfos;

    @Override
    public int getCodecCount() {
      ensureMediaCodecInfosInitialized();
      return mediaCodecInfos.length;
    }

    @Override
    public MediaCodecInfo getCodecInfoAt(int index) {
      if (index < 0) throw new IndexOutOfBoundsException("index must be >= 0");
      ensureMediaCodecInfosInitialized();
      // An index at or past the array length throws ArrayIndexOutOfBoundsException here.
      return mediaCodecInfos[index];
    }

    @Override
    public MediaCodecInfo getCodecInfoByName(String name) {
      if (name == null) throw new NullPointerException("name is null");

      ensureMediaCodecInfosInitialized();
      for (MediaCodecInfo info : mediaCodecInfos) {
        if (name.equals(info.getName())) {
          return info;
        }
      }
      return null;
    }

    private void ensureMediaCodecInfosInitialized() {
      if (mediaCodecInfos == null) {
        mediaCodecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
      }
    }
  }


  /**
   * Builds a new adapter on each call, so a V21 adapter's loaded array is not shared between
   * calls.
   */
  public static synchronized MediaCodecListCompat getMediaCodecList() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return new MediaCodecListCompatV21();
    } else {
      return new MediaCodecListCompatV16();
    }
  }

  /**
   * 0 means not yet computed and -1 means unavailable; a real count and -1 are both returned from
   * here on later calls.
   */
  private static int maxSupportedInstances = 0;

  public static int getH264MaxSupportedInstances() {
    if (maxSupportedInstances != 0) {
      return maxSupportedInstances;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      String mime = "video/avc";
      MediaCodec codec = null;
      try {
        MediaCodecListCompat mediaCodecList = MediaCodecUtils.getMediaCodecList();
        // Creating a decoder by MIME type yields the codec the platform picks for H.264; its name
        // is then matched in the list to reach its capabilities.
        codec = MediaCodec.createDecoderByType(mime);
        MediaCodecInfo codecInfo = mediaCodecList.getCodecInfoByName(codec.getName());
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
        maxSupportedInstances = capabilities.getMaxSupportedInstances();
        Log.i("MediaCodecUtils", "'%s' MaxSupportedInstances: %d", mime, maxSupportedInstances);
        return maxSupportedInstances;
      } catch (IOException ignored) {
      } finally {
        // The decoder is only needed for its name, so it is stopped and released on both success
        // and failure.
        if (codec != null) {
          codec.stop();
          codec.release();
        }
      }
    }
    // Reached below API 23, where getMaxSupportedInstances is not available, or when creating the
    // decoder throws IOException.
    maxSupportedInstances = -1;

    return maxSupportedInstances;
  }
}
