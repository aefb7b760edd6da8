/*
 * Shows a scrolling screen backed by one NoteworthyAdapter. The adapter receives the fragment's
 * LoaderManager and also acts as the loader callbacks passed to restartLoader. It is created in
 * onCreate, before any view exists, so it outlives view recreation, and onViewCreated attaches it
 * to the RecyclerView. The adapter reports back through AdapterCallback: load-more restarts the
 * editor choices loader, end-of-refresh stops the spinner, and clicks navigate. Tablets get a grid
 * whose column count follows the configuration and is rebuilt when it changes; phones get a
 * single-column list with dividers.
 */
package com.zenvivex.patephone.ui.noteworthy;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.NoteworthyAdapter;
import com.zenvivex.patephone.infrastructure.models.Collection;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.BaseSearchableFragment;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.collections.CollectionsFragment;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;

/**
 * Scrollable screen whose NoteworthyAdapter runs the recent collections and editors' choice
 * loaders below. Pull-to-refresh reloads it, and tapping a collection opens it on the back stack.
 */
public class NoteworthyFragment extends BaseSearchableFragment
        implements SwipeRefreshLayout.OnRefreshListener, TitledFragment {
    /**
     * Loader ids; onDestroy destroys all three by id, and onLoadMore restarts
     * LOADER_EDITOR_CHOICES by id.
     */
    public static final int LOADER_BANNERS = 100;
    public static final int LOADER_RECENT_COLLECTIONS = 101;
    public static final int LOADER_EDITOR_CHOICES = 102;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private NoteworthyAdapter mNoteworthyAdapter;

    public static Fragment newInstance() {
        return new NoteworthyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
        mNoteworthyAdapter = new NoteworthyAdapter((AppCompatActivity)getActivity(), getLoaderManager(), new NoteworthyAdapter.AdapterCallback() {
            @Override
            public void onLoadMore() {
                // Passing null args and the adapter as callbacks means the adapter itself decides
                // what the next page is and receives the result.
                getLoaderManager().restartLoader(LOADER_EDITOR_CHOICES, null, mNoteworthyAdapter);
            }

            @Override
            public void onEndRefreshing() {
                // mSwipeRefreshLayout is only assigned in onViewCreated, so this callback relies
                // on the view already existing.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCollectionClick(Collection collection) {
                // A null collection opens the full collections list instead of one collection;
                // both go on the back stack so Back returns to this screen.
                if (collection != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, CollectionFragment.newInstance(collection))
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, CollectionsFragment.newInstance())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every visible row so they show current adapter data when the screen comes back
        // into view.
        mNoteworthyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Each loader is destroyed by its id before super.onDestroy, so none keeps delivering
        // results to the adapter after the fragment is gone.
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.destroyLoader(LOADER_BANNERS);
        loaderManager.destroyLoader(LOADER_RECENT_COLLECTIONS);
        loaderManager.destroyLoader(LOADER_EDITOR_CHOICES);
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_noteworthy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        // Pull-to-refresh calls onRefresh on this fragment.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.text_6);

        mRecyclerView = view.findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            DividerItemDecoration itemDecoration;
            // getDrawable(int, Theme) only exists from API 21; older versions use the deprecated
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemDecoration = new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_dark, null));
            } else {
                itemDecoration = new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_dark));
            }
            itemDecoration.setSkipChildCount(2);
            mRecyclerView.addItemDecoration(itemDecoration);
        }
        mRecyclerView.setAdapter(mNoteworthyAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild the layout manager, because only the grid's column count depends on
        // the configuration; notifyDataSetChanged then lays the rows out again under the new span
        // count.
        if (getResources().getBoolean(R.bool.is_tablet)){
            mRecyclerView.setLayoutManager(createLayoutManager(newConfig));
            mNoteworthyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a GridLayoutManager on tablets and a vertical LinearLayoutManager otherwise;
     * GridLayoutManager extends LinearLayoutManager, which is why mgr can hold either.
     */
    private RecyclerView.LayoutManager createLayoutManager(Configuration configuration) {
        LinearLayoutManager mgr;
        if (getResources().getBoolean(R.bool.is_tablet)) {
            // Final so the anonymous SpanSizeLookup below can capture it.
            final int spanCount = Utils.getNumberOfGridColumns(configuration);
            mgr = new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false);
            ((GridLayoutManager)mgr).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A book takes one column, and the progress, banners and collections rows span
                    // the whole row. With 3 columns, for example, the banners row fills all 3.
                    switch (mNoteworthyAdapter.getItemViewType(position)) {
                        case NoteworthyAdapter.TYPE_ITEM:
                            return 1;
                        case NoteworthyAdapter.TYPE_PROGRESS:
                            return spanCount;
                        case NoteworthyAdapter.TYPE_BANNERS:
                            return spanCount;
                        case NoteworthyAdapter.TYPE_COLLECTIONS:
                            return spanCount;
                        default:
                            return -1;
                    }
                }
            });
        } else {
            mgr = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }
        return mgr;
    }

    @Override
    public void onRefresh() {
        // The adapter is reset first, then its loaders restart through this fragment's
        // LoaderManager; onEndRefreshing later clears the spinner.
        mNoteworthyAdapter.reset();
        mNoteworthyAdapter.restartLoaders(getLoaderManager());
    }

    @Override
    public SpannableString getTitle() {
        // The title spans the whole string in the Circe typeface, so any TitledFragment host shows
        // it with the same font.
        SpannableString s = new SpannableString(getString(R.string.menu_noteworthy));
        s.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }


}
