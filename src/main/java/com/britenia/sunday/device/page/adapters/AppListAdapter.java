package com.britenia.sunday.device.page.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.sunday.device.R;

import java.util.List;

public class AppListAdapter<T> extends BaseListAdapter<T> {

    public AppListAdapter(Context context, List<T> list, int resId) {
        super(context, list, resId);
    }

    @Override
    public void setData(ViewHolder holder, int position) {
        // The cast runs before the last-position check, so the trailing "install from USB" entry
        // must also be an AppInfo or null.
        AppInfo info = (AppInfo) this.mList.get(position);
        final TextView apkName = (TextView) holder.getView(R.id.apk_item_name);
        final TextView apkSize = (TextView) holder.getView(R.id.apk_item_size);
        ImageView apkIcon = (ImageView) holder.getView(R.id.apk_item_image);

        // The last entry is the "install from USB" item rather than an app
        if (position == this.mList.size() - 1) {
            apkName.setText("从U盘安装");
            apkSize.setVisibility(View.INVISIBLE);
            apkSize.setTag(null);
            apkIcon.setImageDrawable(getBkgDrawable(this.mContext.getResources(), R.drawable.add_from_usb));
            return;
        }

        apkName.setText(info.getName());
        // Views are reused, so this restores the size label that the USB item or a zero size may
        // have hidden. The row is tagged with its app, so that a size arriving after the row was
        // reused for another entry, the USB item included, is dropped.
        apkSize.setVisibility(View.VISIBLE);
        apkSize.setTag(info.getPackageName());
        getAppDataSize(this.mContext, info.getPackageName(), new AppSizeListener<String, long[]>() {
            public void onGetAppSize(final String packageName, final long[] sizes) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        if (!packageName.equals(apkSize.getTag())) {
                            return;
                        }
                        // sizes needs at least three entries; their sum is shown.
                        String size = Formatter.formatFileSize(mContext, sizes[0]+sizes[1]+sizes[2]);
                        // Only a zero sum ("0 B") is hidden, while a text such as "0.95 MB" is
                        // shown.
                        if (sizes[0] + sizes[1] + sizes[2] == 0) {
                            apkSize.setVisibility(View.INVISIBLE);
                        } else {
                            apkSize.setVisibility(View.VISIBLE);
                            apkSize.setText(size);
                        }
                    }
                });
            }
        });
        apkIcon.setImageDrawable(info.getIcon());
    }
}
