package com.britenia.sunday.device.page.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.sunday.device.R;

import java.util.List;

/**
 * 清除缓存列表适配器
 * @param <T> 适配器的数据类型
 */
public class AppClearListAdapter<T> extends BaseListAdapter<T> {

    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AppClearListAdapter(Context context, List<T> data, int resourceId) {
        super(context, data, resourceId);
    }

    @Override
    public void setData(ViewHolder holder, int position) {
        // Items must be AppInfo whatever T is; any other element type fails this cast.
        final AppInfo info = (AppInfo) mList.get(position);
        TextView apkName = (TextView) holder.getView(R.id.apk_item_name);
        final TextView apkSize = (TextView) holder.getView(R.id.apk_item_size);
        ImageView apkIcon = (ImageView) holder.getView(R.id.apk_item_image);

        //设置应用名称
        apkName.setText(info.getName());

        // Rows are recycled, so the size view is shown again in case an earlier item hid it, and
        // tagged with its app, so that a size arriving after the row went to another app is
        // dropped.
        apkSize.setVisibility(View.VISIBLE);
        apkSize.setTag(info.getPackageName());
        getAppDataSize(mContext, info.getPackageName(), new AppSizeListener<String, long[]>() {
            @Override
            public void onGetAppSize(final String key, final long[] sizes) {
                // Views change only on the main thread, so the result is posted through the
                // main-looper handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!key.equals(apkSize.getTag())) {
                            return;
                        }
                        //设置应用总大小
                        String totalSize = Formatter.formatFileSize(mContext, sizes[0] + sizes[1] + sizes[2]);
                        // sizes needs at least three entries; only a zero sum is hidden, while a
                        // text such as "0.95 MB" is shown.
                        if (sizes[0] + sizes[1] + sizes[2] == 0) {
                            apkSize.setVisibility(View.INVISIBLE);//大小为0时,就不用显示大小了
                        } else {
                            apkSize.setVisibility(View.VISIBLE);
                            apkSize.setText(totalSize);
                        }
                    }
                });
            }
        });

        //设置应用图标
        apkIcon.setImageDrawable(info.getIcon());
    }

}
