/*
 * Fills each app row with the app's name and icon and hides its size field, so the list shows no
 * sizes.
 */
package com.britenia.sunday.device.page.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.sunday.device.R;

import java.util.List;

/**
 * 不显示大小的应用列表适配器
 * @param <T> 适配器的数据类型
 */
public class DeskTopAdapter<T> extends BaseListAdapter<T> {

    public DeskTopAdapter(Context context, List<T> data, int resourceId) {
        super(context, data, resourceId);
    }

    /**
     * The size view is set to GONE on every bind, so it takes no layout space, even in a recycled
     * row.
     */
    @Override
    public void setData(ViewHolder holder, int position) {
        // Every list item must be an AppInfo, or this cast throws ClassCastException.
        final AppInfo info = (AppInfo) mList.get(position);
        TextView apkName = (TextView) holder.getView(R.id.apk_item_name);
        TextView apkSize = (TextView) holder.getView(R.id.apk_item_size);
        ImageView apkIcon = (ImageView) holder.getView(R.id.apk_item_image);

        //设置应用名称
        apkName.setText(info.getName());

        //设置应用图标
        apkIcon.setImageDrawable(info.getIcon());

        //不显示大小
        apkSize.setVisibility(View.GONE);
    }

}
