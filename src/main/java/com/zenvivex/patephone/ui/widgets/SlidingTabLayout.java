/*
 * Builds one tab per page of a ViewPager inside a horizontally scrolling row and draws a selection
 * line under the current tab. setCustomTabView must be called before setViewPager. setViewPager
 * reads the adapter, inflates and titles the tabs, wires taps to setCurrentItem and registers a
 * page listener. While the pager scrolls, that listener moves the line in the inner TabStrip and
 * scrolls the row so the moving tab stays centred.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled from the adapter's page titles. A tab tap
 * shows its page, and a line under the tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width, so equal-weight tabs share the
        // visible width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(@LayoutRes int layoutResId, @IdRes int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * The tabs cycle through these colours for their selection line.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Rebuilds the tabs from scratch; the pager must already have its adapter, since getAdapter()
     * is used without a null check.
     */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mTabStrip.onPageScrolled(position, positionOffset);
                View tab = mTabStrip.getChildAt(position);
                if (tab != null) {
                    // Centres the point between this tab and the next. With tab left 200, tab
                    // width 100, offset 0.5 and view width 400, the target is 200 + 50 - 200 + 50
                    // = 100.
                    smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 2
                            + tab.getWidth() / 2, 0);
                }
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            TextView title = tabView.findViewById(mTabViewTextViewId);
            title.setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            // Width 0 with weight 1 gives each tab an equal share of the strip; the cast holds
            // because the tab was inflated against mTabStrip, a LinearLayout.
            params.width = 0;
            params.weight = 1;
            mTabStrip.addView(tabView);
        }
        // Places the line under the current page before any scroll event arrives.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0);
    }

    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mThickness;
        private int[] mColors = {0xFF33B5E5};
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns it on so the line is drawn.
            setWillNotDraw(false);
            // Three density-independent pixels turned into pixels, for example 6 at density 2.
            mThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(mPosition);
            if (tab == null) return;
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            // Slides both edges toward the next tab: with tab 0 at 0–100, tab 1 at 100–200 and
            // offset 0.25, the line runs from 25 to 125.
            if (next != null && mOffset > 0) {
                left += (int) (mOffset * (next.getLeft() - left));
                right += (int) (mOffset * (next.getRight() - right));
            }
            // Colours repeat by position, so with two colours pages 0 and 2 share the first.
            mPaint.setColor(mColors[mPosition % mColors.length]);
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mPaint);
        }
    }
}
