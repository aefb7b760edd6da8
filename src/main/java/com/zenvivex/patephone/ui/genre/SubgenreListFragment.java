/*
 * Shows a genre's subgenres in a ListView whose content comes from a loader and is held by
 * whichever adapter is current. onActivityCreated starts the loader with the fragment arguments,
 * which carry the genre id under "id". onLoadFinished hands each result Bundle to the adapter and
 * stops the refresh spinner. Scrolling near the end forces another load on the same loader, and
 * pull-to-refresh restarts it. onSwitch swaps between plate and list adapters, carrying the loaded
 * genres over and toggling the divider saved in onViewCreated.
 */
package com.zenvivex.patephone.ui.genre;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.AbsSubGenreAdapter;
import com.zenvivex.patephone.infrastructure.adapters.SubGenrePlateAdapter;
import com.zenvivex.patephone.infrastructure.adapters.SubgenreListAdapter;
import com.zenvivex.patephone.infrastructure.loaders.SubgenresLoader;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.infrastructure.utils.Constants;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.BaseSearchableFragment;

import java.util.List;

/**
 * Shows the subgenres of one genre, paged through loader Constants.SUB_GENRE_LIST_LOADER_ID, with
 * a choice of plate or list adapter.
 */
public class SubgenreListFragment extends BaseSearchableFragment implements
        LoaderManager.LoaderCallbacks<Bundle>, SubGenreActionBarCallback,
        SwipeRefreshLayout.OnRefreshListener {

    private ListView mListView;
    private Drawable mDivider;
    private int mDividerHeight;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AbsSubGenreAdapter mSubGenreAdapter;

    /**
     * The key "id" must match the one onCreateLoader reads back.
     */
    public static SubgenreListFragment newInstance(int id) {
        Bundle arguments = new Bundle();
        arguments.putInt("id", id);
        SubgenreListFragment fragment = new SubgenreListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sub_genre_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = view.findViewById(R.id.list_view);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.text_6);
        // The list's own divider and height are saved here, before onActivityCreated clears them,
        // so that onSwitch can restore them in list mode.
        mDivider = mListView.getDivider();
        mDividerHeight = mListView.getDividerHeight();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();
        // Without arguments no adapter is set and no loader is started, so the list stays empty.
        if (arguments == null) {
            return;
        }

        // Plate mode is the starting layout, so the divider is removed to match, the same as in
        // onSwitch's plate branch.
        mSubGenreAdapter = new SubGenrePlateAdapter((AppCompatActivity) getActivity(), mOnBookClickListener);
        mListView.setAdapter(mSubGenreAdapter);
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(mOnSubGenreClickListener);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // The spinner stays on until onLoadFinished turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        getLoaderManager().initLoader(Constants.SUB_GENRE_LIST_LOADER_ID, arguments, this);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(Constants.SUB_GENRE_LIST_LOADER_ID);
        super.onDestroy();
    }

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view,
                             int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With no visible items the end test below would pass: for example 0 + 0 >= 0 - 1.
            // Returning early keeps an empty or not-yet-laid-out list from forcing loads.
            if (visibleItemCount == 0) {
                return;
            }

            // The end is reached when the last visible row is at or past the second-to-last item.
            // Example: first 10, visible 5, total 16 gives 15 >= 15, so it loads; with total 17,
            // 15 >= 16 fails.
            final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;

            if (loadMore) {
                // This reuses the loader created in onActivityCreated, found by its id. onRefresh,
                // by contrast, replaces the loader.
                getLoaderManager().getLoader(Constants.SUB_GENRE_LIST_LOADER_ID).forceLoad();
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnSubGenreClickListener
            = (parent, view, position, id) -> {
        // Rows are cast to Genre, the same element type onSwitch reads through getData.
        final Genre genre = (Genre) parent.getItemAtPosition(position);
        // The back stack entry lets Back return to this list.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, GenreFragment.newInstance(genre))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    };

    private final View.OnClickListener mOnBookClickListener = v -> {
        // Book views must carry their Book as the view tag; the route is "book/" plus the id, with
        // the title passed along.
        final Book book = (Book) v.getTag();
        Utils.routeTo("book/" + book.getId(),
                (AppCompatActivity) getActivity(), book.getTitle());
    };

    @Override
    public @NonNull
    Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Reads the genre id that newInstance stored under "id".
        final int genreId = args.getInt("id");
        return new SubgenresLoader(getActivity(), genreId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle data) {
        // The adapter interprets the loader's Bundle; the spinner is stopped only after it has
        // done so.
        mSubGenreAdapter.onLoadFinished(loader, data);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Bundle> loader) {
        mSubGenreAdapter.onLoaderReset(loader);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSwitch(boolean isPlate) {
        // The current data is taken before the adapter is replaced, so the new adapter shows the
        // same genres without a reload.
        final List<Genre> data = mSubGenreAdapter.getData();

        if (isPlate) {
            mSubGenreAdapter = new SubGenrePlateAdapter(
                    (AppCompatActivity) getActivity(), mOnBookClickListener);
            mSubGenreAdapter.setData(data);
            mListView.setDivider(null);
            mListView.setDividerHeight(0);
        } else {
            // The list adapter gets no book listener. Row taps still reach
            // mOnSubGenreClickListener, which is set on the ListView and not on the adapter.
            mSubGenreAdapter = new SubgenreListAdapter(getActivity());
            mSubGenreAdapter.setData(data);
            mListView.setDivider(mDivider);
            mListView.setDividerHeight(mDividerHeight);
        }
        // Setting the new adapter makes the ListView rebind every row in the new style.
        mListView.setAdapter(mSubGenreAdapter);
    }

    @Override
    public void onRefresh() {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        // restartLoader drops the current loader and builds a new one through onCreateLoader, so
        // paging begins again.
        getLoaderManager().restartLoader(Constants.SUB_GENRE_LIST_LOADER_ID, arguments, this);
    }
}
