/*
 * A RecyclerView set up as a vertical list with a divider line between rows. Each of its three
 * constructors ends in init, which installs the layout manager and decoration.
 */
package com.britenia.sunday.device.page.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DeviceInfoRecyclerView extends RecyclerView {

    private LayoutManager mLayoutManager;

    public DeviceInfoRecyclerView(Context context) {
        this(context, null);
    }

    public DeviceInfoRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceInfoRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(mLayoutManager);
        addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // This only makes the list container unfocusable and unclickable. The item views set their
        // own focus and click behavior.
        setFocusable(false);
        setClickable(false);
    }
}
