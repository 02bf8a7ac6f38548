/*
 * Base for list adapters. A subclass supplies setData to fill one row from mList. getView inflates
 * a row only when no recycled view is passed in, and tags it with a ViewHolder that caches
 * findViewById results by id. Recycled rows therefore reuse both the view and the holder.
 * getAppDataSize runs a package-size query on the Worker.W thread and always ends with exactly one
 * listener call, carrying real sizes or zeros.
 */
package com.britenia.sunday.device.page.adapters;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.List;

/**
 * Grid adapter over the caller's list: rows of {@code itemLayoutId} filled by {@link #setData}.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    /**
     * Kept as the caller's own list, not copied, so changes the caller makes to it change getCount
     * and getItem.
     */
    protected List<T> mList;
    protected Context mContext;
    private final int itemLayoutId;

    public BaseListAdapter(Context context, List<T> data, int itemLayoutId) {
        this.mContext = context;
        this.mList = data;
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(itemLayoutId, parent, false);
            // The holder lives in the view's tag, and getView relies on every recycled view having
            // one.
            convertView.setTag(new ViewHolder(convertView));
        }
        setData((ViewHolder) convertView.getTag(), position);
        return convertView;
    }

    public abstract void setData(ViewHolder holder, int position);

    protected Drawable getBkgDrawable(Resources r, int id) {
        return r.getDrawable(id, null);
    }

    /**
     * Reports {code, data, cache} bytes of the package on a background thread; zeros when unknown.
     */
    protected void getAppDataSize(final Context context, final String packageName,
                                  final AppSizeListener<String, long[]> listener) {
        Worker.W.post(new Runnable() {
            @Override
            public void run() {
                long[] sizes = new long[3];
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        StorageStatsManager manager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                        // Queries the default storage volume for the calling user.
                        StorageStats stats = manager.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle());
                        // Data bytes include the cache from API 26.
                        sizes = new long[]{stats.getAppBytes(), stats.getDataBytes() - stats.getCacheBytes(), stats.getCacheBytes()};
                    } else {
                        // Below API 26 the hidden getPackageSizeInfo is called through reflection.
                        // Its observer receives the result, and zeros are reported when the query
                        // fails.
                        PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                                .invoke(context.getPackageManager(), packageName, new IPackageStatsObserver.Stub() {
                                    @Override
                                    public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                                        listener.onGetAppSize(packageName, succeeded
                                                ? new long[]{stats.codeSize, stats.dataSize, stats.cacheSize} : new long[3]);
                                    }
                                });
                        // The observer reports on its own, so returning here stops a second report
                        // with zeros.
                        return;
                    }
                } catch (Exception e) {
                    // Any failure, including a missing method or a denied query, leaves sizes at
                    // all zeros for the report below.
                    Log.w("BaseListAdapter", "no size of %s: %s", packageName, e);
                }
                listener.onGetAppSize(packageName, sizes);
            }
        });
    }

    public interface AppSizeListener<K, V> {
        void onGetAppSize(K key, V value);
    }

    /**
     * Caches each looked-up child by id. An id that finds no view caches null and is looked up
     * again on the next call.
     */
    public static class ViewHolder {
        private final View itemView;
        private final SparseArray<View> views = new SparseArray<>();

        ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public View getView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return view;
        }
    }

    /**
     * Holds the package name, label, icon and ApplicationInfo for one app row. ApplicationInfo can
     * be set but is never read back.
     */
    public static class AppInfo {
        private String packageName;
        private CharSequence name;
        private Drawable icon;
        private ApplicationInfo applicationInfo;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public CharSequence getName() {
            return name;
        }

        public void setName(CharSequence name) {
            this.name = name;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setApplicationInfo(ApplicationInfo applicationInfo) {
            this.applicationInfo = applicationInfo;
        }
    }
}
