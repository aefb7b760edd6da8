package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list that shows a progress spinner until its first load ends, and an empty or error view
 * (a picture above a text) in place of the list when there is nothing to show.
 */
public class StatefulRecycleLayout extends FrameLayout {
    private final RecyclerView mRecyclerView;
    private final ProgressBar mProgressBar;
    private final TextView mEmptyView;

    public StatefulRecycleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mProgressBar = new ProgressBar(context);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mEmptyView = new TextView(context);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setVisibility(GONE);
        addView(mEmptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void hideProgress() {
        mProgressBar.setVisibility(GONE);
    }

    /**
     * Shows the text with the picture above it, topOffset pixels lower than the centre.
     */
    public void initEmptyView(CharSequence text, @DrawableRes int image, int topOffset) {
        mEmptyView.setText(text);
        mEmptyView.setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
        mEmptyView.setPadding(0, topOffset, 0, 0);
        mEmptyView.setVisibility(VISIBLE);
    }

    public void initEmptyView(@StringRes int text, @DrawableRes int image, int topOffset) {
        initEmptyView(getContext().getText(text), image, topOffset);
    }

    public void initErrorView(@StringRes int text, @DrawableRes int image, int topOffset) {
        initEmptyView(text, image, topOffset);
    }

    public void hideEmptyView() {
        mEmptyView.setVisibility(GONE);
    }

    /**
     * Lets a SwipeRefreshLayout around it refresh only when the list is at its top.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return mRecyclerView.canScrollVertically(direction);
    }
}
