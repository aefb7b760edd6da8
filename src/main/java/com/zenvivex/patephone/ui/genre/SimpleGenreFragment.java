/*
 * Lists the books of one genre, chosen by the id in the arguments, loaded through a loader whose
 * callbacks are the GenreRecycleAdapter. The adapter reports back via onDataLoaded or onErrorLoad.
 * Phones get a single column with dividers; tablets get a grid whose column count comes from the
 * configuration and is rebuilt on configuration changes. Pull-to-refresh clears the adapter and
 * restarts the loader, scrolling near the end forces the next load, and tapping a book routes to
 * its page.
 */
package com.zenvivex.patephone.ui.genre;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.LayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.AdapterCallback;
import com.zenvivex.patephone.infrastructure.adapters.GenreRecycleAdapter;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.utils.Constants;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.BaseSearchableFragment;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

/**
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 */
public class SimpleGenreFragment extends BaseSearchableFragment implements AdapterCallback,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String ARG_ID = "id";

    private RecyclerView mRecyclerView;
    private StatefulRecycleLayout mStatefulRecycleLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private GenreRecycleAdapter mGenreAdapter;

    /**
     * Same near-end paging rule as the catalog, on loader Constants.GENRE_LOADER_ID.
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

                    // The manager is read from the view on each call because
                    // onConfigurationChanged may replace it on tablets.
                    LayoutManager layoutManager = recyclerView.getLayoutManager();

                    mVisibleItemCount = mRecyclerView.getChildCount();
                    mTotalItemCount = layoutManager.getItemCount();

                    // GridLayoutManager is a subclass of LinearLayoutManager, so the grid built by
                    // createLayoutManager also takes this branch.
                    if (layoutManager instanceof LinearLayoutManager) {
                        mFirstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    } else {
                        mFirstVisibleItem = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    }

                    // For example, with 30 items, first visible 25 and 4 visible, 25 + 4 = 29 >=
                    // 29, so the next load starts.
                    if (mVisibleItemCount != 0 && mFirstVisibleItem + mVisibleItemCount >=
                            mTotalItemCount - 1) {
                        getLoaderManager().getLoader(Constants.GENRE_LOADER_ID).forceLoad();
                    }
                }
            };

    public static SimpleGenreFragment newInstance(int genreId) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_ID, genreId);
        SimpleGenreFragment fragment = new SimpleGenreFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStatefulRecycleLayout = view.findViewById(R.id.stateful_recycle_layout);
        // The layout's own progress stays hidden; the swipe spinner started in onActivityCreated
        // shows loading instead.
        mStatefulRecycleLayout.hideProgress();

        mRecyclerView = mStatefulRecycleLayout.getRecyclerView();
        mRecyclerView.setHasFixedSize(true);

        // Not adding divider for tablet view
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // getDrawable(int, Theme) exists from API 21; older devices use the single-argument
            // form. Both branches load the same divider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_dark, null)));
            } else {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_dark)));
            }
        }

        // The manager is chosen from the current configuration; tablets recreate it later when the
        // configuration changes.
        mRecyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.text_6);

        // Bundle.getInt returns 0 when the argument is absent.
        int genreId = getArguments().getInt(ARG_ID);

        // Created here, before onActivityCreated passes it to initLoader as the callbacks.
        mGenreAdapter = new GenreRecycleAdapter(view.getContext(), genreId);
        mGenreAdapter.setOnItemClickListener(new GenreOnItemClickListener());
        mGenreAdapter.setCallback(this);

        mRecyclerView.setAdapter(mGenreAdapter);
    }

    /**
     * Builds a grid for tablets and a vertical single-column list for phones. The grid's column
     * count comes from the configuration passed in, so a rotation can change the number of
     * columns.
     */
    private LayoutManager createLayoutManager(Configuration cfg) {
        LayoutManager layoutManager;

        if (getResources().getBoolean(R.bool.is_tablet)) {
            // Kept final so the span lookup below can return the same count for header rows.
            final int columns = Utils.getNumberOfGridColumns(cfg);
            layoutManager = new GridLayoutManager(getContext(), columns, GridLayoutManager
                    .VERTICAL, false);
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(
                    new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Headers span the whole row, books take one cell
                            switch (mGenreAdapter.getItemViewType(position)) {
                                // With 3 columns, a book fills one of 3 cells and a header fills
                                // all 3.
                                case GenreRecycleAdapter.TYPE_ITEM:
                                    return 1;

                                case GenreRecycleAdapter.TYPE_HEADER:
                                    return columns;

                                default:
                                    return -1;
                            }
                        }
                    });
        } else {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                    false);
        }

        return layoutManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild, because their column count depends on the configuration; phones
        // keep their single list.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            mRecyclerView.setLayoutManager(createLayoutManager(newConfig));
            // Rebinding all items makes the new manager lay them out again with the new span
            // sizes.
            mGenreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout.setRefreshing(true);
        // The adapter was created in onViewCreated, so it exists here to serve as the loader
        // callbacks.
        getLoaderManager().initLoader(Constants.GENRE_LOADER_ID, null, mGenreAdapter);
    }

    @Override
    public void onDestroy() {
        // The adapter is created only in onViewCreated, so it may be null if the fragment is
        // destroyed without ever building a view.
        if (mGenreAdapter != null) {
            mGenreAdapter.removeCallback();
        }

        getLoaderManager().destroyLoader(Constants.GENRE_LOADER_ID);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // This is paired with the add in onResume, so paging by scroll happens only while the
        // fragment is resumed.
        mRecyclerView.removeOnScrollListener(mOnRecycleScrollListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        mRecyclerView.addOnScrollListener(mOnRecycleScrollListener);
        super.onResume();
    }

    @Override
    public void onDataLoaded(int dataSize) {
        mStatefulRecycleLayout.hideProgress();

        if (dataSize == 0) {
            mStatefulRecycleLayout.initEmptyView(R.string.nothing_found, R.drawable.search_empty, 0);
        } else {
            mStatefulRecycleLayout.hideEmptyView();
        }

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onErrorLoad() {
        mStatefulRecycleLayout.hideProgress();
        mStatefulRecycleLayout.initErrorView(R.string.nothing_found, R.drawable.search_empty, 0);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Old items are cleared first so that the restarted first page does not append to pages
        // already shown.
        mGenreAdapter.resetItems();
        getLoaderManager().restartLoader(Constants.GENRE_LOADER_ID, null, mGenreAdapter);
    }

    private class GenreOnItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(Book book) {
            // The route is built from the book id, so id 42 opens "book/42", with the book's title
            // passed along.
            Utils.routeTo("book/" + book.getId(), (AppCompatActivity) getActivity(), book.getTitle());
        }

        @Override
        public void onItemLongClick(Book book) {
        }
    }
}
