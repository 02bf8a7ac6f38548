/*
 * Backs a RecyclerView of label/value rows that only grows. addItems appends a batch and reports
 * just the inserted range, so existing rows are not rebound. Each row inflates device_info_item
 * once per holder, and onBindViewHolder copies label and value into its two TextViews.
 */
package com.britenia.sunday.device.page.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.device.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Label/value rows; a row with an empty value reads as a section header.
 */
public class DeviceInfoAdapter extends RecyclerView.Adapter<DeviceInfoAdapter.Holder> {
    private final Context mContext;
    private final List<DataItem> mItems = new ArrayList<>();

    public DeviceInfoAdapter(Context context) {
        this.mContext = context;
    }

    public void addItems(List<DataItem> items) {
        // The old size is where the new rows begin. With 5 rows and 3 added, the notification is
        // inserted(5, 3).
        int start = mItems.size();
        // The items are copied into the adapter's own list, so later changes to the argument list
        // do not affect it.
        mItems.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.device_info_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DataItem item = mItems.get(position);
        holder.tvKey.setText(item.label);
        holder.tvValue.setText(item.value);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tvKey;
        final TextView tvValue;

        Holder(View itemView) {
            super(itemView);
            tvKey = itemView.findViewById(R.id.tv_key);
            tvValue = itemView.findViewById(R.id.tv_value);
        }
    }

    public static class DataItem {
        final String label;
        final String value;

        public DataItem(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Binds exactly like DataItem; nothing in this adapter treats it differently.
     */
    public static class HideDataItem extends DataItem {
        public HideDataItem(String label, String value) {
            super(label, value);
        }
    }
}
