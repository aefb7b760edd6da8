/*
 * Draws a drawable divider between RecyclerView items. getItemOffsets reserves the divider's
 * height above each item, or its width to the left in horizontal lists, and onDrawOver paints the
 * drawable into that gap. mSkipChildCount makes the first adapter positions go without dividers.
 * Both methods read the orientation from a LinearLayoutManager and throw for any other layout
 * manager.
 */
package com.zenvivex.patephone.ui.decorations;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    /**
     * -1 means no skipping in onDrawOver; setSkipChildCount(2) makes positions 0 to 2 get neither
     * a gap nor a divider.
     */
    private int mSkipChildCount = -1;

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // Takes the divider from the theme's listDivider attribute.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.listDivider
        });
        mDivider = a.getDrawable(0);
        // The TypedArray is recycled right after the drawable is read, since it is no longer
        // needed.
        a.recycle();
    }

    public DividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    public void setSkipChildCount(int skipChildCount) {
        this.mSkipChildCount = skipChildCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // With no drawable the decoration adds no space and draws nothing.
        if (mDivider == null) {
            return;
        }

        // Adapter position 0, positions up to mSkipChildCount, and views with no adapter position
        // (-1) get no offset, as onDrawOver draws no divider for them.
        if (parent.getChildAdapterPosition(view) <= Math.max(mSkipChildCount, 0)) {
            return;
        }

        // Vertical lists reserve the divider's height above the item, and horizontal ones its
        // width to the left.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = mDivider.getIntrinsicHeight();
        } else {
            outRect.left = mDivider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialized because each orientation assigns only the bounds it uses
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        // A vertical divider spans the list's width inside its padding; only its top and bottom
        // change per child.
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = mDivider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = mDivider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Starts at child index 1, so the first view on screen gets no divider drawn.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // With the default -1, every child that has an adapter position passes this check.
            if (parent.getChildAdapterPosition(child) > mSkipChildCount) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                if (orientation == LinearLayoutManager.VERTICAL) {
                    // The divider covers the gap reserved in getItemOffsets, above the child. A
                    // child with top 200, top margin 0 and a 2px divider gets bounds 198 to 200.
                    bottom = child.getTop() - params.topMargin;
                    top = bottom - size;
                } else { //horizontal
                    right = child.getLeft() - params.leftMargin;
                    left = right - size;
                }
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    private int getOrientation(RecyclerView parent) {
        // Subclasses such as GridLayoutManager also pass this check.
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
