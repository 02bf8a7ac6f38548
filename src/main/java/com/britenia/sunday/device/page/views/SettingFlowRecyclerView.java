/*
 * Lays out setting items in a custom grid. Each column is the item's decorated width divided by
 * the adapter's span count, and one adapter-chosen line can mix two item types. onLayoutChildren
 * computes and caches a frame for every position, then recyclerViewFillView attaches every item at
 * its frame shifted up by the scroll offset. scrollVerticallyBy clamps the scroll, updates that
 * offset and refills all items, not only the visible ones. The adapter must be a SettingAdapter,
 * because layout queries its span count, line numbers and item types.
 */
package com.britenia.sunday.device.page.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.device.page.adapters.SettingAdapter;
import com.britenia.sunday.plugin.base.ScreenUtils;

public class SettingFlowRecyclerView extends RecyclerView {

    private Context mContext;

    public SettingFlowRecyclerView(Context context) {
        this(context, null);
    }

    public SettingFlowRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingFlowRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This must be set before init, because the SpacesItemDecoration field initializers read
        // mContext when init creates the decoration.
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        setLayoutManager(new SettingGridLayoutManager());
        addItemDecoration(new SpacesItemDecoration());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    @Override
    public SettingAdapter getAdapter() {
        // The layout manager calls this during layout, so setting any other adapter type fails
        // with a ClassCastException.
        return (SettingAdapter) super.getAdapter();
    }

    private class SettingGridLayoutManager extends LayoutManager {

        //保存所有的Item的上下左右的偏移量信息
        private SparseArray<Rect> allItemFrames = new SparseArray<>();

        /**
         * Distance the content is scrolled down. It is subtracted from every frame's top and
         * bottom, and onLayoutChildren does not reset it, so a relayout keeps the scroll position.
         */
        private int verticalScreenOffset;
        /**
         * Bottom of the last row; it bounds scrolling.
         */
        private int mTotalHeight;

        private int offsetX = 0;
        private int offsetY = 0;
        /**
         * X position where the mixed line's items restart after wrapping to a new row.
         */
        private int mixOffset = 0;

        @Override
        public LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onLayoutChildren(Recycler recycler, State state) {
            if (getItemCount() < 0 ) {
                return;
            }

            int height = 0;
            mixOffset = 0;
            offsetY = 0;
            offsetX = 0;

            detachAndScrapAttachedViews(recycler);

            // 遍历Item
            for (int i = 0; i < getItemCount(); i++) {
                View view = recycler.getViewForPosition(i);
                addView(view);

                // 测量
                measureChildWithMargins(view, 0, 0);

                //计算尺寸
                int width = getDecoratedMeasuredWidth(view);
                // The decorated width includes the 15dp horizontal padding from
                // SpacesItemDecoration. For example, 1080 across 4 spans gives 270 per column.
                width /= getAdapter().getSpanCount();
                height = getDecoratedMeasuredHeight(view);

                //存储尺寸信息
                Rect frame = allItemFrames.get(i);
                if (frame == null) {
                    frame = new Rect();
                }

                // Items off the mixed line, and type-1 items on it, use the plain row layout.
                // Other types on the mixed line use layoutMixLine.
                if (getAdapter().getLineByPosition(i) != getAdapter().getMixLayoutLine()) {
                    layoutLine(width, height, frame, i);
                } else if (getAdapter().getItemViewType(i) == 1) {
                    layoutLine(width, height, frame, i);
                } else {
                    layoutMixLine(width, height, frame, i);
                }
                allItemFrames.put(i, frame);
            }
            // Total height is the last row's top plus the last item's height. With no items,
            // height stays 0 and the total is 0.
            mTotalHeight = offsetY + height;
            //手动布局所有的Item
            recyclerViewFillView(recycler, state);
        }

        private void layoutMixLine(int width, int height, Rect frame, int i) {
            // On overflow the row moves down and restarts at mixOffset instead of 0, so wrapped
            // items line up after the type-1 items. When the next item won't fit, mixOffset is
            // set: for example, 5 type-1 items, span count 4 and width 270 give 5 % 4 * 270 = 270.
            if (offsetX + width > getWidth()) {
                offsetY = offsetY + height;
                offsetX = mixOffset;
                frame.set(offsetX, offsetY, offsetX + width, offsetY + height);
                offsetX += width;
            } else {
                frame.set(offsetX, offsetY, offsetX + width, offsetY + height);
                offsetX += width;
                if (offsetX + width > getWidth()) {
                    mixOffset = getAdapter().getItemCountByType(1) % getAdapter().getSpanCount() * width;
                } else {
                    mixOffset += width;
                }
            }
        }

        private void layoutLine(int width, int height, Rect frame, int i) {
            //判断是否需要换行
            if (offsetX + width > getWidth()) {//宽度超出
                // With a positive mixed line, the row advances here on overflow. With a negative
                // one it has already advanced after the previous item, below, so it does not
                // advance twice.
                if (getAdapter().getMixLayoutLine() > 0) {
                    offsetY += height;
                }
                // The wrapped item sits at x 0, so the next free x is one column width.
                offsetX = width;
                frame.set(0, offsetY, width, offsetY + height);
            } else {
                //不需要换行
                frame.set(offsetX, offsetY, offsetX + width, offsetY + height);
                offsetX += width;
                if (getAdapter().getMixLayoutLine() < 0) {
                    if (offsetX + width > getWidth()) {
                        offsetY += height;
                    }
                }
            }
        }

        /**
         * Needs a cached frame for every position, which onLayoutChildren fills before calling
         * this.
         */
        private void recyclerViewFillView(Recycler recycler, State state) {
            detachAndScrapAttachedViews(recycler);

            for (int i = 0; i < getItemCount(); i++) {
                View view = recycler.getViewForPosition(i);
                measureChildWithMargins(view, 0, 0);
                addView(view);
                Rect rect = allItemFrames.get(i);
                // Frames are in content coordinates; subtracting the scroll offset places them on
                // screen.
                layoutDecorated(view, rect.left, rect.top - verticalScreenOffset, rect.right, rect.bottom - verticalScreenOffset);

            }
        }

        @Override
        public boolean canScrollVertically() {
            return true;
        }

        @Override
        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            detachAndScrapAttachedViews(recycler);
            int travel = dy;
            // Clamps to the content, e.g. offset 100 with dy -150 moves only -100. The upper bound
            // is mTotalHeight - getHeight(), or 0 when the content is shorter than the view.
            if (verticalScreenOffset + dy < 0) {
                travel = -verticalScreenOffset;
            } else if (verticalScreenOffset + dy > Math.max(mTotalHeight - getHeight(), 0)) {
                travel = Math.max(mTotalHeight - getHeight(), 0) - verticalScreenOffset;
            }

            //累计偏移量
            offsetChildrenVertical(-travel);
            verticalScreenOffset += travel;
            recyclerViewFillView(recycler, state);
            // Returning less than dy tells RecyclerView that scrolling hit the top or bottom.
            return travel;
        }
    }

    /**
     * Adds 15dp on the left and right and 30dp below each item. These offsets are counted in the
     * decorated sizes that the layout manager measures.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private final int paddingHorizontal = ScreenUtils.dp2px(mContext, 15);
        private final int spaceVertical = ScreenUtils.dp2px(mContext, 30);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(paddingHorizontal, 0, paddingHorizontal, spaceVertical);
        }
    }
}
