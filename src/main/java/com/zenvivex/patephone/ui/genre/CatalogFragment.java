/*
 * Shows a vertical list of genres whose data comes from a loader run by GenreListAdapter, which
 * also serves as the loader callbacks. Views are built in onViewCreated, then onActivityCreated
 * creates the adapter and starts the loader. The adapter reports back through onDataLoaded or
 * onErrorLoad, and both stop the refresh spinner. Pull-to-refresh restarts the loader, while
 * scrolling near the end forces the same loader to load again.
 */
package com.zenvivex.patephone.ui.genre;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.AdapterCallback;
import com.zenvivex.patephone.infrastructure.adapters.GenreListAdapter;
import com.zenvivex.patephone.infrastructure.utils.Constants;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.BaseSearchableFragment;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

/**
 * Catalog of genres with pull-to-refresh. The adapter owns loader
 * Constants.CATALOG_LOADER_ID and is its callback.
 */
public class CatalogFragment extends BaseSearchableFragment implements AdapterCallback,
        SwipeRefreshLayout.OnRefreshListener, TitledFragment {

    private RecyclerView mRecycleView;
    private LinearLayoutManager mLayoutManager;
    private GenreListAdapter mCatalogAdapter;
    private StatefulRecycleLayout mStatefulRecycleLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Forces a load once the last visible position reaches the next-to-last item. For example,
     * with 20 items, first visible 12 and 7 visible, 12 + 7 = 19 >= 19, so it loads. It does
     * nothing while no children are laid out.
     */
    private final RecyclerView.OnScrollListener mOnRecycleScrollListener =
            new RecyclerView.OnScrollListener() {
                private int mVisibleItemCount;
                private int mTotalItemCount;
                private int mFirstVisibleItem;

                @Override
                public void onScrolled(RecyclerView recyclerView, @SuppressWarnings
                        ("unused") int dx, @SuppressWarnings("unused") int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    mVisibleItemCount = mRecycleView.getChildCount();
                    mTotalItemCount = mLayoutManager.getItemCount();
                    mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                    if (mVisibleItemCount != 0 && mFirstVisibleItem + mVisibleItemCount >=
                            mTotalItemCount - 1) {
                        getLoaderManager().getLoader(Constants.CATALOG_LOADER_ID).forceLoad();
                    }
                }
            };

    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                false);

        mStatefulRecycleLayout = view.findViewById(R.id.stateful_recycle_layout);
        // The layout's own progress stays hidden; the swipe layout's spinner, turned on in
        // onActivityCreated, is the loading indicator.
        mStatefulRecycleLayout.hideProgress();

        mRecycleView = mStatefulRecycleLayout.getRecyclerView();
        mRecycleView.setLayoutManager(mLayoutManager);
        // Item changes do not resize the RecyclerView itself, so it can skip re-measuring on
        // updates.
        mRecycleView.setHasFixedSize(true);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.text_6);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter takes an AppCompatActivity, so the host activity must be one or this cast
        // throws.
        mCatalogAdapter = new GenreListAdapter((AppCompatActivity) getActivity());
        // The callback is set before initLoader so that the first results reach onDataLoaded or
        // onErrorLoad.
        mCatalogAdapter.setCallback(this);

        mRecycleView.setAdapter(mCatalogAdapter);

        mSwipeRefreshLayout.setRefreshing(true);
        // initLoader reuses a surviving loader with this id, otherwise it creates one through the
        // adapter's callbacks.
        getLoaderManager().initLoader(Constants.CATALOG_LOADER_ID, null, mCatalogAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while resumed and is removed in onPause, so it is never
        // registered twice.
        mRecycleView.addOnScrollListener(mOnRecycleScrollListener);
    }

    @Override
    public void onPause() {
        mRecycleView.removeOnScrollListener(mOnRecycleScrollListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The callback is detached before the loader is destroyed, so late results do not reach
        // this fragment's views.
        mCatalogAdapter.removeCallback();
        getLoaderManager().destroyLoader(Constants.CATALOG_LOADER_ID);
        super.onDestroy();
    }

    @Override
    public void onDataLoaded(int dataSize) {
        mStatefulRecycleLayout.hideProgress();

        if (dataSize == 0) {
            // An empty result shows the nothing-found view instead of an empty list.
            mStatefulRecycleLayout.initEmptyView(R.string.nothing_found, R.drawable.search_empty, 0);
        } else {
            mStatefulRecycleLayout.hideEmptyView();
        }

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onErrorLoad() {
        mStatefulRecycleLayout.hideProgress();
        // The error view reuses the same text and image as the empty view.
        mStatefulRecycleLayout.initErrorView(R.string.nothing_found, R.drawable.search_empty, 0);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // restartLoader drops the old loader and its data; the adapter's current items are not
        // cleared here.
        getLoaderManager().restartLoader(Constants.CATALOG_LOADER_ID, null, mCatalogAdapter);
    }

    @Override
    public SpannableString getTitle() {
        SpannableString s = new SpannableString(getString(R.string.menu_catalog));
        s.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
