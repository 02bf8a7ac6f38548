/*
 * Browses files on USB storage and installs APK files found there. At the root it lists candidate
 * mount folders under /storage. currentPath is a stack of opened folders that drives the path
 * label, back navigation and whether mount events refresh the list. Creation asks USBHelper for
 * USB access, and the first resume requests storage runtime permissions through
 * DynamicPermissionCompat. Clicking an APK copies it on a worker thread into the app's storage
 * folder; the main thread then hands the copy to the host app as a JSON installApp call, while the
 * installing flag blocks a second install. Mount and unmount events reset the view to the mount
 * list after a one-second delay.
 */
package com.britenia.sunday.device.page;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.USBHelper;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UsbExplorerActivity extends BasePluginActivity implements USBHelper.UsbListener {
    private ListView rvUsbList;
    private UsbListAdapter adapter;
    private TextView tvPath;
    private static final String TAG = "UsbExplorerActivity";
    /**
     * An empty stack means the mount list is on screen.
     */
    private FilePath currentPath = new FilePath();
    private DynamicPermissionCompat dynamicPermissionCompat;

    /**
     * Bound to the main looper; the worker thread posts its results here, so the installing flag
     * and the UI are only touched on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean installing = false;

    protected String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Compared in onRequestPermissionsResult to route only this activity's request to
     * dynamicPermissionCompat.
     */
    protected int requestCode = 1000;

    private USBHelper usbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_explorer);
        rvUsbList = findViewById(R.id.rv_usb_list);
        tvPath = findViewById(R.id.tv_path);
        // The stack is empty here, so the label reads "/".
        tvPath.setText(currentPath.toPath());

        adapter = new UsbListAdapter();
        rvUsbList.setAdapter(adapter);
        // getView also puts a click listener on each row view that calls handleItemClicked with
        // the same position.
        rvUsbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClicked(position);
            }
        });
        usbHelper = new USBHelper(getSelf(), this);
        // The outcome arrives through onGetUsbPermission or onDenyUsbPermission.
        usbHelper.requestPermission();
    }

    protected void requestPermissionAfterOnCreate() {
        // Called on the first resume only, so a denial is not asked again each time the closing
        // permission dialog resumes the screen. The object built here only serves to reach
        // getInstanceIfNull.
        dynamicPermissionCompat = new DynamicPermissionCompat(getSelf())
                .getInstanceIfNull(getSelf(), dynamicPermissionCompat);
        // No listener is attached, so succeed and failed find a null listener and do nothing
        // further.
        dynamicPermissionCompat.setPermissions(permissions)
                .setRequestCode(requestCode)
                .start();
    }

    private void handleItemClicked(int position) {
        // position indexes whatever list the adapter holds now: mount roots, folders or files.
        final File usbFile = (File) adapter.getItem(position);
        if (usbFile.isDirectory()) {
            // The folder is pushed before it is listed, so back navigation can still pop it if
            // changeDir meets an exception and leaves the old list shown.
            currentPath.push(usbFile);
            changeDir(usbFile);
        } else if (usbFile.isFile()) {
            // A click during a running copy only shows a toast.
            if (installing) {
                Toast.makeText(DevicePlugin.i().getContext().getApplicationContext(), "正在执行安装任务，请稍后。", Toast.LENGTH_SHORT).show();
                return;
            }
            String name = usbFile.getName();
            // Only names ending in ".apk", in any letter case as for the row's icon, start an
            // install. Clicking any other file does nothing.
            if (name.toLowerCase().endsWith(".apk")) {
                installing = true;
                // A new single-thread executor is made for each install.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        String dir = StorageUtils.getStorageDir(DevicePlugin.i().getContext());
                        // The copy is named after the current time in milliseconds, so copies made
                        // at different times get distinct names.
                        final File dest = new File(dir, System.currentTimeMillis() + ".apk");
                        try {
                            // Any exception from the copy posts a toast instead of installing;
                            // both paths clear installing on the main thread.
                            FileUtil.copy(usbFile, dest);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // installApk waits on the host call, so installing is cleared
                                    // only after it returns.
                                    installApk(dest);
                                    installing = false;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DevicePlugin.i().getContext().getApplicationContext(), "文件校验失败。", Toast.LENGTH_SHORT).show();
                                    installing = false;
                                }
                            });
                        }

                    }
                });
                // The thread ends once the copy is done.
                executor.shutdown();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // dynamicPermissionCompat is null only until the first resume has run.
        if (dynamicPermissionCompat == null) {
            requestPermissionAfterOnCreate();
        }
        // The mount list is rebuilt on every resume at the mount list; a folder being browsed
        // stays shown.
        if (currentPath.isRoot()) {
            adapter.setData(buildUsbDeviceList());
        }
        // Focus is requested 500 ms later, posted to the list view, on every resume.
        rvUsbList.postDelayed(new Runnable() {
            @Override
            public void run() {
                rvUsbList.requestFocus();
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        usbHelper.finishUsbHelper();
    }

    /**
     * Returns null when no mount is found; setData treats null as an empty list.
     */
    private List<File> buildUsbDeviceList() {
        List<String> possibleUSBStorageMounts = tryGetUsbPath();
        if (possibleUSBStorageMounts == null || possibleUSBStorageMounts.size() == 0) {
            return null;
        }
        List<File> fileList = new ArrayList<>();
        // Each mount path becomes a File whose row shows its last segment, e.g.
        // "/storage/ABCD-1234" appears as "ABCD-1234".
        for (int i = 0; i < possibleUSBStorageMounts.size(); ++i) {
            fileList.add(new File(possibleUSBStorageMounts.get(i)));
        }
        return fileList;
    }

    @Override
    public void onGetUsbPermission() {
        // Only the mount list is refreshed; a folder being browsed is left as it is.
        if (currentPath.isRoot()) {
            adapter.setData(buildUsbDeviceList());
            rvUsbList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rvUsbList.requestFocus();
                }
            }, 500);
        }
    }

    @Override
    public void onDenyUsbPermission() {
        Log.w(TAG, "没有获取到访问U盘权限");
    }

    /**
     * Unlike onGetUsbPermission, this resets navigation whatever is shown: it empties the stack,
     * sets the label back to "/" and reloads the mounts.
     */
    private Runnable delayLoadUsb = new Runnable() {
        @Override
        public void run() {
            currentPath = new FilePath();
            tvPath.setText(currentPath.toPath());
            adapter.setData(buildUsbDeviceList());
            rvUsbList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rvUsbList.requestFocus();
                }
            }, 500);
        }
    };

    @Override
    public void onUsbMounted() {
        // Removing before posting means several mount or unmount events collapse into one reload,
        // one second after the last event.
        mHandler.removeCallbacks(delayLoadUsb);
        mHandler.postDelayed(delayLoadUsb, 1000);
    }

    @Override
    public void onUsbUnMounted() {
        mHandler.removeCallbacks(delayLoadUsb);
        mHandler.postDelayed(delayLoadUsb, 1000);
    }

    /**
     * 文件夹路径
     */
    public class FilePath {
        /**
         * Index 0 is the mount root opened first; the last element is the folder on screen.
         */
        public List<File> mPath = new ArrayList<>();

        public void push(File dir) {
            mPath.add(dir);
        }

        public boolean isRoot() {
            return mPath.size() == 0;
        }

        /**
         * Returns null on an empty stack instead of throwing; onBackPressed uses that to detect
         * the mount list.
         */
        public File pop() {
            int len = mPath.size();
            if (len > 0) {
                return mPath.remove(len - 1);
            }
            return null;
        }

        public File currentFile() {
            if (mPath.size() <= 0) {
                return null;
            }
            return mPath.get(mPath.size() - 1);
        }

        /**
         * Joins names only, e.g. a stack of /storage/ABCD and /storage/ABCD/Music gives
         * "/ABCD/Music/". It is called only while the stack is empty, giving "/"; inside folders
         * changeDir shows the absolute path instead.
         */
        public String toPath() {
            StringBuilder sb = new StringBuilder();
            int size = mPath.size();
            sb.append("/");
            for (int i = 0; i < size; i++) {
                final File file = mPath.get(i);
                String name = file.getName();
                sb.append(name);
                sb.append("/");
            }
            return sb.toString();
        }

    }

    private void changeDir(File usbFile) {
        if (usbFile.isDirectory()) {
            try {
                // listFiles returns null for an unreadable folder; Arrays.asList then throws, and
                // the catch below keeps the previous list and label.
                File[] dirs = usbFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Hidden entries and names starting with a dot are left out.
                        if (pathname.isHidden()) return false;
                        if (pathname.getName().startsWith(".")) return false;
                        return true;
                    }
                });
                List<File> dirList = Arrays.asList(dirs);
                // Folders come first, then names compare case-insensitively, e.g. b.txt, Music,
                // a.apk sorts to Music, a.apk, b.txt. Arrays.asList is backed by the array, so
                // sorting in place works.
                Collections.sort(dirList, new Comparator<File>() {
                    @Override
                    public int compare(File l, File r) {
                        boolean ldir = l.isDirectory();
                        boolean rdir = r.isDirectory();
                        if (ldir && !rdir) {
                            return -1;
                        }
                        if (!ldir && rdir) {
                            return 1;
                        }
                        String lname = l.getName();
                        String rname = r.getName();
                        return lname.compareToIgnoreCase(rname);
                    }
                });
                tvPath.setText(usbFile.getAbsolutePath());
                adapter.setData(dirList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Pops the folder being shown, then reopens the new top, or the mount list when the last
        // folder was popped. At the mount list, the activity takes the normal back action.
        File popped = currentPath.pop();
        // After the pop, the top of the stack is the parent folder to reopen, or null.
        File usbFile = currentPath.currentFile();
        if (usbFile != null) {
            changeDir(usbFile);
        } else if (popped != null) {
            tvPath.setText(currentPath.toPath());
            adapter.setData(buildUsbDeviceList());
        } else {
            super.onBackPressed();
        }
    }

    private class UsbListAdapter extends BaseAdapter {
        /**
         * setData copies entries into this list, so the caller's list is not kept.
         */
        private List<File> fileList = new ArrayList<>();
        private boolean empty = false;

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Null is treated as an empty list; the view refreshes in both cases.
         */
        public void setData(List<File> files) {
            fileList.clear();
            if (files != null) {
                fileList.addAll(files);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row view is inflated only when none is recycled, and its holder is kept in the
            // view's tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getSelf()).inflate(R.layout.item_usb_file, parent, false);
                UsbListViewHolder viewHolder = new UsbListViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            UsbListViewHolder holder = (UsbListViewHolder) convertView.getTag();
            File usbFile = fileList.get(position);
            holder.setData(usbFile, position);
            // A new listener is set on each bind so the click uses this bind's position, not that
            // of the row's earlier use.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemClicked(position);
                }
            });
            return convertView;
        }

    }

    private class UsbListViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView lastModifiedTime;
        private File usbFile;

        public UsbListViewHolder(View itemView) {
            icon = itemView.findViewById(R.id.file_item_image);
            name = itemView.findViewById(R.id.file_item_name);
            lastModifiedTime = itemView.findViewById(R.id.tv_file_mtime);
        }

        public void setData(File usbFile, int position) {
            this.usbFile = usbFile;
            String name = usbFile.getName();
            this.name.setText(name);

            long modified = usbFile.lastModified();
            // Formats the modification time, e.g. "2020-01-31 09:05:00" style with a 24-hour
            // clock.
            String mTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", modified).toString();
            if (usbFile.isDirectory()) {
                icon.setImageResource(R.drawable.folder);
                lastModifiedTime.setText(mTime);
                return;
            }

            // Files also show their size after the time, e.g. "… 09:05:00    1.2 MB"; folders
            // return above with the time only.
            long length = usbFile.length();
            String formattedFileSize = Formatter.formatFileSize(DevicePlugin.i().getContext(), length);
            lastModifiedTime.setText(String.format("%s    %s", mTime, formattedFileSize));

            // The same lowercase ".apk" test as handleItemClicked decides the icon.
            boolean isApk = name.toLowerCase().endsWith(".apk");
            if (isApk) {
                icon.setImageResource(R.drawable.apk);
            } else {
                icon.setImageResource(R.drawable.file);
            }
        }
    }

    /**
     * Treats each entry directly under /storage as a candidate unless its path contains
     * "emulated", "sdcard" or "self" anywhere, e.g. /storage/emulated, /storage/self and
     * /storage/ABCD-1234 yield only /storage/ABCD-1234. Returns null, never an empty list, when
     * nothing qualifies.
     */
    public List<String> tryGetUsbPath() {
        File storageDirectory = new File("/storage");
        if (!storageDirectory.exists()) {
            Log.e(TAG, "getUSB: '/storage' does not exist on this device");
            return null;
        }
        File[] files = storageDirectory.listFiles();
        if (files == null) {
            Log.e(TAG, "getUSB: Null when requesting directories inside '/storage'");
            return null;
        }
        List<String> possibleUSBStorageMounts = new ArrayList<>();
        for (File file : files) {
            String filePath = file.getPath();
            if (filePath.contains("emulated") ||
                    filePath.contains("sdcard") || filePath.contains("self")) {
                Log.d(TAG, "getUSB: Found '" + filePath + "' - not USB");
                continue;
            }
            possibleUSBStorageMounts.add(filePath);
        }

        if (possibleUSBStorageMounts.size() == 0) {
            Log.e(TAG, "getUSB: Did not find any possible USB mounts");
            return null;
        }
        Log.i(TAG, possibleUSBStorageMounts.toString());
        return possibleUSBStorageMounts;
    }

    /**
     * 动态权限申请
     */
    public class DynamicPermissionCompat {

        private Activity activity;

        private OnPermissionListener listener;

        private int requestCode;

        private String[] permissions;


        private DynamicPermissionCompat(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns the given instance when it is non-null, otherwise a new one for activity, and
         * throws when both are null.
         */
        public DynamicPermissionCompat getInstanceIfNull(Activity activity, DynamicPermissionCompat dynamicPermissionCompat) {
            if (dynamicPermissionCompat != null) {
                return dynamicPermissionCompat;
            } else if (activity != null) {
                return new DynamicPermissionCompat(activity);
            } else {
                throw new IllegalArgumentException("activity not allow null");
            }
        }

        public DynamicPermissionCompat setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public DynamicPermissionCompat setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public DynamicPermissionCompat setOnPermissionListener(OnPermissionListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Below API 23 it succeeds at once. Null permissions fail with an empty list. Otherwise
         * only permissions not yet granted are requested, and the answer comes back through the
         * activity's onRequestPermissionsResult; if all are granted it succeeds now.
         */
        public void start() {
            if (!isNeedAdapt()) {//6.0以下直接通过
                succeed();
                return;
            }
            if (permissions == null) {
                failed(new ArrayList<String>());
                return;
            }
            String[] denyPermissions = getDeniedPermissions(activity, permissions);
            if (denyPermissions.length > 0) {
                activity.requestPermissions(denyPermissions, requestCode);
            } else {
                succeed();
            }
        }

        private boolean isNeedAdapt() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        private String[] getDeniedPermissions(Context context, String... permissions) {
            if (context == null || permissions == null || permissions.length == 0) {
                return new String[0];
            }
            // Starts with capacity 1 and grows as needed.
            ArrayList<String> denyPermissions = new ArrayList<String>(1);
            for (String permission : permissions) {
                // The API check matches isNeedAdapt, since checkSelfPermission exists only from
                // API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && context.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(permission);
                }
            }
            return denyPermissions.toArray(new String[denyPermissions.size()]);
        }

        /**
         * True when any denied permission still warrants a rationale, so the user may be asked
         * again.
         */
        private boolean shouldShowRationalePermissions(Activity activity, ArrayList<String> deniedPermissions) {
            if (!isNeedAdapt()) {
                return false;
            }
            if (activity == null || deniedPermissions == null || deniedPermissions.size() == 0) {
                return false;
            }
            for (String permission : deniedPermissions) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
            return false;
        }

        private void succeed() {
            if (null != listener) {
                listener.success(requestCode);
            }
        }

        /**
         * Null or empty lists, or a case with no rationale to show, go to alwaysDenied; otherwise
         * failAndTipUser gets the list.
         */
        private void failed(ArrayList<String> deniedPermissions) {
            if (!shouldShowRationalePermissions(activity, deniedPermissions)) {
                if (null != listener) {
                    listener.alwaysDenied(requestCode, deniedPermissions);
                }
            } else {
                if (null != listener) {
                    listener.failAndTipUser(requestCode, deniedPermissions);
                }
            }
        }

        public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
            // Mismatched arrays call failed(null), which finds no rationale and reports
            // alwaysDenied with a null list.
            if (permissions.length != grantResults.length) {
                failed(null);
                return;
            }
            ArrayList<String> deniedPermissions = new ArrayList<>(permissions.length);
            for (int i = 0; i < grantResults.length; i++) {
                // Any value other than PERMISSION_GRANTED counts as denied.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }

            }

            // Trims spare capacity before the list is handed to a listener.
            deniedPermissions.trimToSize();

            if (deniedPermissions.isEmpty()) {
                succeed();
            } else {
                failed(deniedPermissions);
            }
        }

        /**
         * A non-static inner class, so a subclass needs an enclosing DynamicPermissionCompat
         * instance.
         */
        public abstract class OnPermissionListener {
            /**
             * 申请成功回调
             *
             * @param requestCode 请求码
             */
            public abstract void success(int requestCode);

            /**
             * 申请权限发生错误回调
             *
             * @param requestCode       请求码
             * @param deniedPermissions 拒绝的权限
             */
            public void failAndTipUser(int requestCode, List<String> deniedPermissions) {

            }

            /**
             * 拒绝权限，并且禁止再询问
             *
             * @param requestCode       请求码
             * @param deniedPermissions 拒绝的权限
             */
            public void alwaysDenied(int requestCode, List<String> deniedPermissions) {

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes only reach the superclass.
        if (requestCode == this.requestCode) {
            if (dynamicPermissionCompat != null) {
                dynamicPermissionCompat.onRequestPermissionsResult(permissions, grantResults);
            }
        }
    }

    public void installApk(File apkFile) {
        // Builds {"func":"installApp","args":{"apkFile":path}}. args is added before apkFile is
        // put, and the later put still shows because the outer object holds the same argsObject.
        JSONObject jsonObject = new JSONObject();
        JSONObject argsObject = new JSONObject();
        try {
            jsonObject.put("func", "installApp");
            jsonObject.put("args", argsObject);
            argsObject.put("apkFile", apkFile.getAbsolutePath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The host app receives two nulls and the JSON text; only a result equal to "SUCCESS"
        // ignoring case counts as success, and a null result counts as failure.
        String result = DevicePlugin.i().getPluginEnv().getPluginHostApp().invoke(null, null, jsonObject.toString());
        if ("SUCCESS".equalsIgnoreCase(result)) {
            // installation succeed.
        } else {
            // installation failed.
            Log.e(TAG, "install apk failed");
        }
    }
}
