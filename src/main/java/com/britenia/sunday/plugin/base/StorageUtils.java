/*
 * Picks a writable cache directory for the app and keeps it in a static field, trying in order an
 * external card volume (only when a persisted flag is true), the app's external cache directory,
 * the internal cache directory and a private backup directory. Each candidate is accepted only
 * after a probe file is written and deleted in it, and the chosen directory gets a .nomedia
 * marker. DeviceManager lists storage volume paths, through the public API from Android R and
 * through reflection before that, and sorts the non-primary ones into sd, usb and sata lists. It
 * rebuilds those lists whenever a media mount or removal broadcast arrives. The remaining static
 * helpers report used, free and low-threshold byte counts for a path and join path segments.
 */
package com.britenia.sunday.plugin.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageUtils {

    private static final String TAG = "StorageUtils";

    /**
     * Upper cap for the threshold returned by getLowBytes.
     */
    private static final long DEFAULT_THRESHOLD_MAX_BYTES = DataUnit.MEBIBYTES.toBytes(520);

    /**
     * Share of a volume's total space, in percent, that getLowBytes uses before applying the cap.
     */
    private static final int DEFAULT_THRESHOLD_PERCENTAGE = 6;

    /**
     * Once this holds a non-empty path, every later getStorageDir call returns it without probing
     * again, whatever context is passed.
     */
    private static String storageDir = null;

    /**
     * 构造方法私有化，不允许外部调用
     */
    private StorageUtils() {
    }

    /**
     * 获取存储的缓存文件夹目录。<br/>
     * 为保证大多数安卓设备都能成功创建此目录，先后尝试以 {@code /sdcard} 与 {@link Context#getCacheDir()} 访问。
     *
     * @param context the context
     * @return 文件路径（不以'/'结尾）
     */
    public static String getStorageDir(Context context) {
        // Because the cache is checked first, a null context still gets the stored path after the
        // first successful call.
        if (!TextUtils.isEmpty(storageDir)) {
            return storageDir;
        }
        if (context == null) {
            return null;
        }
        File safeFile = null;
        // 使用持久化的参数，确保参数接口不可用时也不影响逻辑。
        // 默认 flag 不存在返回 false，就是禁止使用 SDCard 作为缓存。
        if (CacheHelper.getCacheBoolean(context, "sdcard_storage", false)) {
            // Returns null when no mounted non-primary volume passes the create-and-write checks,
            // so the app's external cache directory is tried next.
            safeFile = getExternalSdCardDir(context);
        }
        if (safeFile == null) {
            // 这是内置 SDCard 上的路径，也是 Android-data 内的路径，就此失败不再尝试外部路径。
            safeFile = context.getExternalCacheDir();
        }
        if (safeFile != null) {
            // 文件存在性的检查仅这里处理，经过“访问测试”的目录应该是存在的。
            if (!safeFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                safeFile.mkdirs();
            }
            // The result of mkdirs is ignored; this second existence check decides whether the
            // probe runs at all.
            if (safeFile.exists()) {
                boolean testOk = testStorageCanWrite(safeFile);
                if (testOk) {
                    storageDir = safeFile.getAbsolutePath();
                    createNoMediaFile(storageDir);
                    return storageDir;
                }
            }
        }
        // Reached when neither external candidate existed and passed the write probe.
        File file = context.getCacheDir();
        boolean testOk = testStorageCanWrite(file);
        if (!testOk) {
            // 极其罕见，以至于我们绝对不应期待成功一次的异常分支。
            // 不管成功与否，都是返回结果。
            File backupFile = context.getDir("cache_backup", Context.MODE_PRIVATE);
            //noinspection ResultOfMethodCallIgnored
            backupFile.mkdirs();
            testOk = testStorageCanWrite(backupFile);
            if (testOk) {
                file = backupFile;
                Log.i(TAG, "use cache_backup dir");
            } else {
                Log.w(TAG, "this device have no dir to cache.");
            }
        }
        // The internal cache path is stored and returned even when both probes failed, so a caller
        // can receive a path that is not writable.
        storageDir = file.getAbsolutePath();
        createNoMediaFile(storageDir);
        return storageDir;
    }

    /**
     * Create no media file.
     *
     * @param storageDir 文件所在的缓存文件夹目录。
     */
    private static void createNoMediaFile(String storageDir) {
        // Android's media scanner skips directories holding a .nomedia file; an existing marker is
        // left as is and creation errors are swallowed.
        File file = new File(storageDir, ".nomedia");
        if (file.exists()) {
            return;
        }
        try {
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        } catch (IOException ignore) {
        }
    }

    /**
     * 评估某个缓存目录是否能写。<br/>
     * 只是在真实的修改时能写，原因可能包括：权限不足，设备损坏等。
     * <p/>
     * 此测试必须对缓存路径无破坏，否则没有意义。
     *
     * @param safeFile 需要测试的路径
     * @return true/false - 能/不能写入
     */
    private static boolean testStorageCanWrite(File safeFile) {
        // Requires an existing directory; both callers create it before probing.
        if (safeFile == null || !safeFile.exists()) {
            return false;
        }
        // The timestamped name keeps the probe away from real cache files; a leftover file with
        // the same name is removed first.
        File testFile = new File(safeFile, ".test_" + System.currentTimeMillis());
        if (testFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            testFile.delete();
        }
        FileOutputStream out = null;
        try {
            testFile.createNewFile();
            out = new FileOutputStream(testFile);
            // Writes the current time as text; closing before the existence check makes the write
            // finish, and clearing out turns the close in finally into a no-op.
            out.write(("" + System.currentTimeMillis()).getBytes());
            out.flush();
            close(out);
            out = null;
            if (testFile.exists()) {
                Log.i(TAG, "test file success: %s", safeFile.getAbsolutePath());
                return true;
            }
        } catch (IOException ignore) {
        } finally {
            // The probe file is deleted on every path out of the try, so a successful test leaves
            // the directory as it was.
            close(out);
            //noinspection ResultOfMethodCallIgnored
            testFile.delete();
        }
        // Reached after an IOException or when the file is missing after the write.
        Log.w(TAG, "test file failed: %s", safeFile.getAbsolutePath());
        return false;
    }

    /**
     * Close a stream.
     *
     * @param c - the stream.
     */
    private static void close(Closeable c) {
        // Accepts null, and any exception from close is swallowed.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Gets external sd card dir.
     *
     * @param context 上下文
     * @return File 实例，为null当无存储卡
     */
    public static File getExternalSdCardDir(Context context) {
        // The shared DeviceManager is built with the context of the first call; later calls reuse
        // it, and its broadcast receiver keeps its lists current.
        if (manager == null) {
            manager = new DeviceManager(context);
        }
        ArrayList<String> list = manager.getMountedDevicesList();
        if (Collections.isEmpty(list)) {
            return null;
        } else {
            // 遍历上面的列表。
            for (String device : list) {
                //noinspection ConstantConditions
                if (manager.isInternalPath(device)) {
                    continue;
                }
                // 最后找到非内部路径，那么就用作外部 SDCard 的，同样按照 /Android-data/，创建，检测，然后返回。
                File sdCardRoot = new File(device);
                // For a device "/storage/ABCD-1234" this gives
                // "/storage/ABCD-1234/Android/data/<package name>/cache".
                File answer = buildPath(sdCardRoot, "Android", "data", context.getPackageName(), "cache");
                // mkdirs runs only when the directory is missing; if it fails, the loop moves on
                // to the next device.
                if (!answer.exists() && !answer.mkdirs()) {
                    Log.i(TAG, "%s not exists and mkdirs false.", answer.getAbsolutePath());
                    continue;
                }
                if (!testStorageCanWrite(answer)) {
                    Log.i(TAG, "%s cannot write file.", answer.getAbsolutePath());
                    continue;
                }
                // 运行到此，考虑它已经可以使用了。路径 = path + "/Android/data/" + getPackageName() + "/cache";
                return answer;
            }
        }
        return null;
    }

    /**
     * Set lazily by getExternalSdCardDir and shared by every later call.
     */
    static DeviceManager manager = null;

    /**
     * 专门用于设备管理的类
     */
    public static class DeviceManager {
        /**
         * 此类的 TAG。
         */
        private static String TAG = "DeviceManager";
        /**
         * 设备存储管理器，参见 {@link StorageManager}。
         */
        private StorageManager manager;
        /**
         * 当前实例的 Context。
         */
        private Context mContext;
        /**
         * 存储所有设备列表，默认包括外部存储。
         */
        private ArrayList<String> localDevicesList;
        /**
         * 存储内部存储设备列表。
         */
        private ArrayList<String> internalDevicesList;
        /**
         * 存储外部存储的 SD 卡列表。
         */
        private ArrayList<String> sdDevicesList;
        /**
         * 存储外部存储的 USB 设备列表。
         */
        private ArrayList<String> usbDevicesList;
        /**
         * 存储外部存储的 SATA 设备列表。
         */
        private ArrayList<String> sataDevicesList;

        /**
         * 构造函数。<br/>
         * 初始化后注册设备的插入拔出监听器。
         *
         * @param context - 从哪个 context 初始化，使用 ApplicationContext 为佳。
         */
        public DeviceManager(Context context) {
            // The stored context is what the receiver later passes to init, rather than the
            // context delivered with the broadcast.
            mContext = context;
            this.init(context);
            listenVolumeStateChange(context);
        }

        /**
         * 监听设备插入拔出。
         * 内部使用一个广播接收器直接监听，监听到后响应并刷新列表
         *
         * @param context context
         * @return BroadcastReceiver
         */
        private BroadcastReceiver listenVolumeStateChange(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: URI, and a filter without a data scheme matches only
            // intents with no data, so this line is needed for the receiver to fire.
            intentFilter.addDataScheme("file");
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Rebuilds every list from scratch on each mount or removal event.
                    init(mContext);
                }
            };
            try {
                // If registration throws, the lists stay as built at construction and are never
                // refreshed.
                context.registerReceiver(receiver, intentFilter);
            } catch (Exception ignore) {
            }
            return receiver;
        }

        /**
         * 初始化设备管理器及设备存储列表
         *
         * @param context - 从哪个 context 初始化，使用 ApplicationContext 为佳。
         */
        private void init(Context context) {
            // Each list is replaced with a new object, not cleared in place.
            localDevicesList = new ArrayList<>();
            manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            List<String> volumePaths = getVolumePaths(context, manager);
            localDevicesList.addAll(volumePaths);
            String mainStoragePath = Environment.getExternalStorageDirectory().getPath();
            internalDevicesList = new ArrayList<>();
            internalDevicesList.add(mainStoragePath);
            sdDevicesList = new ArrayList<>();
            usbDevicesList = new ArrayList<>();
            sataDevicesList = new ArrayList<>();
            // 这里先把绝对不是外部设备的内置目录排除掉。
            for (int i = 0; i < localDevicesList.size(); i++) {
                String path = localDevicesList.get(i);
                // For example, "/storage/sdcard1" goes into the sd list and "/mnt/usb0" into the
                // usb list; the checks run in order, so a path containing both "sd" and "usb"
                // lands in sd, and a path matching none stays only in localDevicesList.
                if (TextUtils.equals(path, mainStoragePath)) {
                    continue;
                }
                if (path.contains("sd")) {
                    sdDevicesList.add(path);
                } else if (path.contains("usb")) {
                    usbDevicesList.add(path);
                } else if (path.contains("sata")) {
                    sataDevicesList.add(path);
                }
            }
        }

        /**
         * 获取外部存储列表，不包括内置存储。
         *
         * @param context  上下文
         * @param sManager 存储管理器
         * @return 存储路径列表 volume paths
         */
        private List<String> getVolumePaths(Context context, StorageManager sManager) {
            List<String> ret = new ArrayList<>();
            // From Android R the public volume API is used, and the primary volume is left out
            // here, as is a volume that is not mounted (it has no directory).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<StorageVolume> volumes = sManager.getStorageVolumes();
                for (StorageVolume vol : volumes) {
                    File file = vol.getDirectory();
                    if (!vol.isPrimary() && file != null) {
                        ret.add(file.getAbsolutePath());
                    }
                }
                return ret;
            }
            // Before Android R, on the product matched by hiddenApiForbidden, the list stays
            // empty, so no external card is ever found.
            if (hiddenApiForbidden()) {
                return ret;
            }
            try {
                // Calls the hidden StorageManager.getVolumePaths by reflection; any failure, or a
                // result that is not a String array, gives an empty list.
                Method method = sManager.getClass().getMethod("getVolumePaths");
                Object value = method.invoke(sManager);
                if (value instanceof String[]) {
                    return Arrays.asList((String[]) value);
                }
            } catch (Exception e) {
                Log.w(TAG, "getVolumePaths error", e);
            }
            return ret;
        }

        /**
         * 获取卷状态：getVolumeState。
         *
         * @param sManager 存储管理器
         * @param path     路径
         * @return 状态 volume state
         */
        private String getVolumeState(StorageManager sManager, String path) {
            // Returning MEDIA_UNKNOWN here means the path is never counted as mounted.
            if (hiddenApiForbidden()) {
                return Environment.MEDIA_UNKNOWN;
            }
            try {
                Method method = sManager.getClass().getMethod("getVolumeState", String.class);
                Object value = method.invoke(sManager, path);
                if (value instanceof String) {
                    return (String) value;
                }
            } catch (Exception e) {
                Log.w(TAG, "getVolumeState error", e);
            }
            return Environment.MEDIA_UNKNOWN;
        }

        /**
         * 获取当前已经挂载的设备列表。
         *
         * @return 不会出现 null 返回值。 - 已按挂载状态筛选。
         */
        public ArrayList<String> getMountedDevicesList() {
            ArrayList<String> list = new ArrayList<>();
            try {
                for (int i = 0; i < localDevicesList.size(); i++) {
                    String state;
                    // From Lollipop the public per-path API is used; older releases fall back to
                    // reflection.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        state = Environment.getExternalStorageState(new File(localDevicesList.get(i)));
                    } else {
                        state = getVolumeState(manager, localDevicesList.get(i));
                    }

                    // An exception anywhere ends the loop, and the paths collected before it are
                    // still returned.
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        list.add(localDevicesList.get(i));
                    }
                }
            } catch (Exception e) {
                // 当异常时，不会上报崩溃，这里考虑返回一个空列表，交给后续代码评估，会用单一通用标准来处理。
                // 通常不会有机会真的进入这里的异常。
            }
            return list;
        }

        /**
         * 是否是内部存储（主存储）。
         *
         * @param path 路径
         * @return 是 boolean
         */
        public boolean isInternalPath(String path) {
            // An exact string match, so the same path spelled with a trailing slash is not treated
            // as internal.
            return internalDevicesList.contains(path);
        }

        /**
         * 是否是外部 SD 卡路径。
         *
         * @param path 路径
         * @return 是 boolean
         */
        public boolean isSdStoragePath(String path) {
            return sdDevicesList.contains(path);
        }

        /**
         * 是否是外部 USB 存储路径。
         *
         * @param path - 路径
         * @return 是 boolean
         */
        public boolean isUsbStoragePath(String path) {
            return usbDevicesList.contains(path);
        }

        /**
         * 是否是外部 SATA 存储路径。
         *
         * @param path 路径
         * @return 是 boolean
         */
        public boolean isSataStoragePath(String path) {
            return sataDevicesList.contains(path);
        }
    }

    /**
     * 获取某路径的已使用字节数。
     *
     * @param path - 路径
     * @return usage
     */
    public static long getUsage(String path) {
        File file = new File(path);
        // java.io.File reports 0 for both values when the path does not exist, giving 0. Usable
        // space can be smaller than free space, so reserved blocks are counted as used.
        long total = file.getTotalSpace();
        long free = file.getUsableSpace();
        return total - free;
    }

    /**
     * 获取某路径的可用字节数。
     *
     * @param path 路径
     * @return usage = total - free long
     */
    public static long getFree(String path) {
        File file = new File(path);
        return file.getUsableSpace();
    }

    /**
     * 获取最小存储空间的阈值。
     *
     * @param path - 路径
     * @return 低 long
     */
    public static long getLowBytes(String path) {
        File file = new File(path);
        // Multiplying before dividing keeps precision. A 4 GiB volume gives about 245.8 MiB, below
        // the cap, while a 32 GiB volume gives about 1.92 GiB and is capped at 520 MiB; the
        // crossover lies near 8.5 GiB.
        long sixPercent = file.getTotalSpace() * DEFAULT_THRESHOLD_PERCENTAGE / 100;
        return Math.min(sixPercent, DEFAULT_THRESHOLD_MAX_BYTES);
    }

    /**
     * 给予一个基础路径，继续添加子目录/文件形成新路径。
     *
     * @param file     - 起始路径。
     * @param segments - 后续分段，无需以 File.separator 分隔
     * @return 返回新的 File 代表的路径。
     */
    public static File buildPath(File file, String... segments) {
        // With a null base the first segment starts a relative path, so buildPath(null, "a", "b")
        // yields "a/b".
        File cur = file;
        for (String segment : segments) {
            if (cur == null) {
                cur = new File(segment);
            } else {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }

    /**
     * Hidden api forbidden boolean.
     *
     * @return 返回 true，代表不可以使用隐藏函数
     */
    private static boolean hiddenApiForbidden() {
        // True only when Build.PRODUCT matches one fixed product name, ignoring case; both
        // reflection helpers then skip their hidden-API calls.
        return "p291_iptv".equalsIgnoreCase(Build.PRODUCT);
    }

}
