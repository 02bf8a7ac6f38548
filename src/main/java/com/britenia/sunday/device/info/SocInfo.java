/*
 * Gathers CPU and GPU details of the device and hands them out through one shared SocInfo. CpuInfo
 * parses /proc/cpuinfo into a key-value map when built and reads per-core frequency files under
 * /sys on each query. GpuInfo takes OpenGL strings from a cached JSON string or, when none is
 * cached, from a 1x1 GLSurfaceView added to the host view. ready builds both, waits for GpuInfo's
 * callback, keeps the result in a static field and passes it to the listener; SocInfo instances
 * come only from there.
 */
package com.britenia.sunday.device.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IViewContainer;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.Worker;

import java.io.File;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class SocInfo {
  private CpuInfo cpuInfo;
  private GpuInfo gpuInfo;

  private static SocInfo socInfo;
  private static OnInfoReadyListener _listener;

  private SocInfo(CpuInfo cpuInfo, GpuInfo gpuInfo) {
    this.cpuInfo = cpuInfo;
    this.gpuInfo = gpuInfo;
  }

  /**
   * These checks search the comma-joined getCpuAbi string, so any supported ABI counts; a 64-bit
   * ARM device listing "armeabi-v7a" too is both ARM and 64-bit.
   */
  public boolean isX86Device() {
    String abi = getCpuAbi();
    return abi.toLowerCase().contains("x86") ||
        abi.contains("x86_64");
  }

  public boolean isArmDevice() {
    String abi = getCpuAbi();
    return abi.toLowerCase().contains("arm64") ||
        abi.contains("armeabi");
  }

  public boolean is64BitDevice() {
    String abi = getCpuAbi();
    return abi.toLowerCase().contains("arm64") ||
        abi.contains("x86_64");
  }

  /* Cpu Info */

  public String getCpuName() {
    return cpuInfo.getHardware();
  }

  public int getCpuCores() {
    return cpuInfo.getCores();
  }

  public String getCpuFamily() {
    return cpuInfo.getArmFamily();
  }

  /**
   * Example: 64-bit ABIs ["arm64-v8a"] and 32-bit ["armeabi-v7a", "armeabi"] give "arm64-v8a,
   * armeabi-v7a, armeabi" once the substring drops the trailing ", ". Below API 21, or when both
   * arrays are empty, the two legacy fields are used.
   */
  public String getCpuAbi() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      StringBuilder s = new StringBuilder();
      for (String abi64 : Build.SUPPORTED_64_BIT_ABIS) {
        s.append(abi64).append(", ");
      }
      for (String abi32 : Build.SUPPORTED_32_BIT_ABIS) {
        s.append(abi32).append(", ");
      }
      if (s.length() != 0)
        return s.substring(0, s.length() - 2);
    }
    return Build.CPU_ABI + ", " + Build.CPU_ABI2;
  }

  /**
   * One space-separated value per core, trailing space trimmed.
   */
  public String getCpuMinFreq() {
    return CpuInfo.getMinFreq().trim();
  }

  public String getCpuMaxFreq() {
    return CpuInfo.getMaxFreq().trim();
  }

  /* Gpu Info */

  public String getGpuRenderer() {
    return gpuInfo.renderer;
  }

  public String getGpuVendor() {
    return gpuInfo.vendor;
  }

  public String getOpenGL() {
    return gpuInfo.openGL;
  }

  public String getOpenGlEsVersion() {
    return gpuInfo.glVersion;
  }

  /**
   * With a SocInfo already stored, the listener runs at once on the caller's thread; otherwise it
   * runs from GpuInfo's callback, synchronously when GPU data is cached or later on the GL thread.
   */
  public static void ready(OnInfoReadyListener listener) {
    if (socInfo != null) {
      listener.onReady(socInfo);
      return;
    }
    final CpuInfo cpuInfo = new CpuInfo();
    new GpuInfo(new ValueCallback<GpuInfo>() {
      @Override
      public void onReceiveValue(GpuInfo value) {
        // Stored before notifying so later ready calls take the fast path.
        socInfo = new SocInfo(cpuInfo, value);
        listener.onReady(socInfo);
      }
    });
  }

  private static class CpuInfo {
    private static final String CPU_PROC_PATH = "/proc/cpuinfo";
    private static final String CPU_PRESENT_PATH = "/sys/devices/system/cpu/present";
    private static final String CPU_FREQ_PATH = "/sys/devices/system/cpu/cpu%d/cpufreq/";

    private String info_;
    private String revision_;

    private HashMap<String, String> hash_;
    /**
     * Static and shared by all CpuInfo instances; each constructor resets it to 0 so the core
     * count is read again.
     */
    private static Integer cores_;
    private HashMap<String, String> partNumHash_;

    CpuInfo() {
      cores_ = 0;

      info_ = FileUtil.readFileAsString(new File(CPU_PROC_PATH));
      revision_ = "";

      hash_ = new HashMap<>();
      partNumHash_ = new HashMap<>();

      initInfoHash();
      initPartNumHash();
    }

    /**
     * The present file holds a range such as "0-7": the number after the dash plus one gives 8.
     * Text without a dash, such as "0", leaves cores_ at 0 and the +1 makes 1. A missing file or
     * failed parse leaves 0, and the JVM's processor count is used.
     */
    public static int getCoresCount() {
      if (cores_ == 0 && FileUtil.fileExists(CPU_PRESENT_PATH)) {
        try {
          String cores = FileUtil.readFileAsString(new File(CPU_PRESENT_PATH));
          if (cores.contains("-")) {
            cores_ = Integer.parseInt(cores.split("-")[1]);
          }
          cores_ += 1;
        } catch (Exception e) {
        }
      }
      if (cores_ == 0) {
        cores_ = Runtime.getRuntime().availableProcessors();
      }
      return cores_;
    }

    void initInfoHash() {
      // Lines without a colon are skipped and only the text between the first and second colon is
      // kept. Keys repeated in each core's block overwrite earlier ones, so the last block wins.
      String[] lines = info_.split("\n");

      for (String line : lines) {
        String[] strList = line.split(":");
        if (strList.length < 2)
          continue;
        String key = strList[0].trim();
        String value = strList[1].trim();
        if (!key.equals("processor")) {
          hash_.put(key, value);
        }
        System.out.println(key + " " + value);
      }

      // Example: variant "0x1" and revision "3" give "r1p3"; a missing or undecodable variant
      // counts as 0.
      String variant = hash_.get("CPU variant");
      String revision = hash_.get("CPU revision");
      int iVariant = 0;
      try {
        iVariant = Integer.decode(variant).intValue();
      } catch (Exception e) {
      }
      revision_ = "r" + iVariant + "p" + revision;
    }


    void addPartNum(String num, String name) {
      partNumHash_.put(num, name);
    }

    void initPartNumHash() {
      addPartNum("0xc05", "Cortex-A5");
      addPartNum("0xc07", "Cortex-A7");
      addPartNum("0xc08", "Cortex-A8");
      addPartNum("0xc09", "Cortex-A9");
      addPartNum("0xc0e", "Cortex-A17");
      addPartNum("0xc0f", "Cortex-A15");
      addPartNum("0xd02", "Cortex-A34");
      addPartNum("0xd04", "Cortex-A35");
      addPartNum("0xd03", "Cortex-A53");
      addPartNum("0xd05", "Cortex-A55");
      addPartNum("0xd07", "Cortex-A57");
      addPartNum("0xd08", "Cortex-A72");
      addPartNum("0xd09", "Cortex-A73");
      addPartNum("0xd0a", "Cortex-A75");
      addPartNum("0xd0b", "Cortex-A76");
      addPartNum("0xd0d", "Cortex-A77");
      addPartNum("0xd41", "Cortex-A78");
      addPartNum("0xd44", "Cortex-X1");
    }

    /**
     * Unknown part numbers come back unchanged, and a missing one comes back as null.
     */
    String convertArmFamily(String partNum) {
      // take a part number, and find an ARM CPU family.
      if (partNumHash_.containsKey(partNum)) {
        return partNumHash_.get(partNum);
      } else {
        return partNum;
      }
    }

    String getHardware() {
      return hash_.get("Hardware");
    }

    String getArmFamily() {
      String partNum = hash_.get("CPU part");
      return convertArmFamily(partNum);
    }

    int getCores() {
      return getCoresCount();
    }

    public static String getFreqInfo(int cpuNum, String fileName) {
      String path = String.format(CPU_FREQ_PATH, cpuNum) + fileName;
      return FileUtil.readFileAsString(new File(path));
    }

    /**
     * A core whose file is empty or unreadable shows "-" in its slot.
     */
    public static String getMinFreq() {
      int cpuCount = getCoresCount();
      StringBuilder minFreqKhz = new StringBuilder();

      for (int i = 0; i < cpuCount; i++) {
        String freqInfo = getFreqInfo(i, "cpuinfo_min_freq");
        if (!TextUtils.isEmpty(freqInfo)) {
          freqInfo = freqInfo.trim();
        }
        minFreqKhz.append(formatFreq(freqInfo));
        minFreqKhz.append(" ");
      }

      return minFreqKhz.toString();
    }

    public static String getMaxFreq() {
      int cpuCount = getCoresCount();
      StringBuilder maxFreqKhz = new StringBuilder();

      for (int i = 0; i < cpuCount; i++) {
        String freqInfo = getFreqInfo(i, "cpuinfo_max_freq");
        if (!TextUtils.isEmpty(freqInfo)) {
          freqInfo = freqInfo.trim();
        }
        maxFreqKhz.append(formatFreq(freqInfo));
        maxFreqKhz.append(" ");
      }

      return maxFreqKhz.toString();
    }

    /**
     * Divides by 1000 until the value is at most 10000: 1800000 kHz becomes 1800, while 9000 stays
     * as is. Non-numeric text prints a stack trace and yields "-".
     */
    private static String formatFreq(String freqInfo) {
      try {
        if (!TextUtils.isEmpty(freqInfo)) {
          Integer value = Integer.parseInt(freqInfo.trim());
          while (value > 10000) {
            value = value / 1000;
          }
          return value.toString();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return "-";
    }
  }

  // 计算opengl 版本
  private static class GpuInfo {
    public String openGL = "";
    private String vendor = "";
    private String renderer = "";
    private String glVersion = "";

    private final ValueCallback<GpuInfo> listener;

    GpuInfo(final ValueCallback<GpuInfo> listener) {
      this.listener = listener;
      final Context context = DevicePlugin.i().getContext();

      // A non-empty cache skips the GL probe and calls the listener from inside this constructor.
      // Missing keys read as "" through optString; malformed JSON leaves the fields empty but
      // still reports.
      String cache = CacheHelper.getCacheString(context, "PLUGIN_GPU_INFO", null);
      if (!TextUtils.isEmpty(cache)) {
        try {
          JSONObject jsonObject = new JSONObject(cache);
          openGL = jsonObject.optString("openGL");
          vendor = jsonObject.optString("vendor");
          renderer = jsonObject.optString("renderer");
          glVersion = jsonObject.optString("glVersion");
        } catch (JSONException e) {
        }

        listener.onReceiveValue(this);
        return;
      }

      // glVersion comes from the device configuration, while the other three strings need a live
      // GL context.
      Worker.M.post(() -> {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        glVersion = configurationInfo.getGlEsVersion();

        // The 1x1 view exists only to get a GL context; onSurfaceCreated fires once the view is
        // attached and its surface is ready.
        GLSurfaceView glSurfaceView = new GLSurfaceView(context);
        glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
          @Override
          public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            vendor = gl10.glGetString(GL10.GL_VENDOR);
            renderer = gl10.glGetString(GL10.GL_RENDERER);
            openGL = gl10.glGetString(GL10.GL_VERSION);

            // This runs on the GL thread, so removing the view is posted through Worker.M rather
            // than done here.
            IPlugin parent = DevicePlugin.i().getPluginEnv().getPluginHostApp();
            if (parent instanceof IViewContainer) {
              Worker.M.post(() -> {
                ((IViewContainer) parent).removeView(glSurfaceView);
              });
            }

            JSONObject jsonObject = new JSONObject();
            try {
              jsonObject.put("openGL", openGL);
              jsonObject.put("renderer", renderer);
              jsonObject.put("vendor", vendor);
              jsonObject.put("glVersion", glVersion);
            } catch (JSONException e) {
            }

            // Writing the cache before reporting lets later runs take the cached path in the
            // constructor.
            CacheHelper.putCacheString(context, "PLUGIN_GPU_INFO", jsonObject.toString());
            listener.onReceiveValue(GpuInfo.this);
          }

          @Override
          public void onSurfaceChanged(GL10 gl10, int width, int height) {

          }

          @Override
          public void onDrawFrame(GL10 gl10) {

          }
        });

        // Only an IViewContainer host receives the view; otherwise no surface is created, and
        // onSurfaceCreated never runs, so neither does the listener.
        IPlugin parent = DevicePlugin.i().getPluginEnv().getPluginHostApp();
        if (parent instanceof IViewContainer) {
          ((IViewContainer) parent).addView(glSurfaceView, new Rect(0, 0, 1, 1), View.VISIBLE);
        }
      });
    }
  }

  public interface OnInfoReadyListener {
    void onReady(SocInfo socInfo);
  }
}
