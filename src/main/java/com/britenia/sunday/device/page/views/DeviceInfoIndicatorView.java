/*
 * Draws a small focusable bar beside a DeviceInfoRecyclerView and moves it up and down to mirror
 * the list's scroll position. setRecyclerView links the two views and registers this view with the
 * recycler's layout manager, which then calls the onScrollIndicator callbacks. Each callback
 * rewrites the top margin and reapplies the layout params. onMeasure takes the bar's travel range
 * from the parent's height. Call setRecyclerView before any key event or callback, since both use
 * mRecyclerView directly.
 */
package com.britenia.sunday.device.page.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.britenia.sunday.device.R;

/**
 * RecyclerView 的滚动指示器，根据recyclerView的滚动自由移动。
 */
public class DeviceInfoIndicatorView extends View implements DeviceInfoRecyclerView.DeviceInfoLayoutManager.OnScrollIndicatorListener{
    private int scrollSpace;//滚动距离
    private DeviceInfoRecyclerView mRecyclerView;


    public DeviceInfoIndicatorView(Context context) {
        this(context,null);
    }

    public DeviceInfoIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DeviceInfoIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The bar is a fixed 6dp by 40dp strip pinned to the parent's top-right; its 80dp top
        // margin is the resting position that the callbacks restore or offset from.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp2px(6), dp2px(40));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin = dp2px(80);
        layoutParams.rightMargin = dp2px(90);
        setLayoutParams(layoutParams);

        setBackground(context.getResources().getDrawable(R.drawable.indicator_bkg_selector));
        setFocusable(true);
        setClickable(true);
    }

    public void setRecyclerView(DeviceInfoRecyclerView recyclerView){
        mRecyclerView = recyclerView;
        recyclerView.getDeviceInfoLayoutManager().setOnScrollIndicatorListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup viewGroup = (ViewGroup)getParent();
        if (viewGroup != null) {
            int spaceHeight = viewGroup.getHeight();
            int indicatorHeight = getMeasuredHeight();

            // This is how many pixels the bar can travel; the parent's height is its last laid-out
            // value, so this follows the previous layout pass.
            scrollSpace = spaceHeight - indicatorHeight;
        }

    }

    /**
     * Truncates toward zero, e.g. 6dp at density 1.5 gives 9px.
     */
    public int dp2px(int dp){
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the list is scrolled down, a DPAD_UP press is consumed so default handling never
        // sees it; the scroll itself happens on key release below.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (mRecyclerView.getVerticalOffset() > 0)
                    return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                mRecyclerView.smoothScrollBy(0, mRecyclerView.getVerticalSpace());
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                mRecyclerView.smoothScrollBy(0, -mRecyclerView.getVerticalSpace());
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onScrollIndicator() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();

        // Multiplying before dividing keeps integer precision, e.g. scrollSpace 600, offset 300
        // and total 1200 add 150px below the 80dp rest.
        lp.topMargin =  dp2px(80) + (scrollSpace * mRecyclerView.getVerticalOffset())/mRecyclerView.getTotalHeight();

        setLayoutParams(lp);
    }

    @Override
    public void onScrollIndicatorTop() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
        lp.topMargin = dp2px(80);
        setLayoutParams(lp);
    }

    @Override
    public void onScrollIndicatorBottom() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
        lp.topMargin =  scrollSpace - dp2px(80);
        setLayoutParams(lp);
    }
}
