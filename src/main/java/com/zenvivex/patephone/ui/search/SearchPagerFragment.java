/*
 * Hosts the search screen: a toolbar SearchView feeds queries into an activity-scoped loader, and
 * a ViewPager of result tabs sits under a sliding tab strip. The loader id comes from the
 * arguments; the loader is created in onCreate and destroyed in onDestroy. Its creation, results
 * and reset are all delegated to SearchPageAdapter, which also pages the results. Submitting a
 * query forces the CatalogSearchLoader to reload, and each finished load updates the adapter and
 * calls reloadView, which shows the tab strip and flattens the toolbar.
 */
package com.zenvivex.patephone.ui.search;

import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.SearchPageAdapter;
import com.zenvivex.patephone.infrastructure.loaders.CatalogSearchLoader;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

public class SearchPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bundle>,
        TitledFragment {

    public static final String TAG = "SearchPagerFragment";

    /**
     * Bundle key for the loader id passed through newInstance.
     */
    private static final String ARG_LOADER_ID = "arg-loaderId";
    private SearchPageAdapter mAdapter;
    private int mLoaderId;
    private SlidingTabLayout mSlidingTabLayout;
    private SearchView mSearchView;
    /**
     * Last submitted, trimmed query; written back into the SearchView whenever the options menu is
     * rebuilt.
     */
    private String mQuery = null;

    /**
     * Callers pick the loader id, so the same id ties this fragment to its loader in the
     * activity's LoaderManager.
     */
    public static SearchPagerFragment newInstance(int loaderId) {
        Bundle args = new Bundle();
        args.putInt(ARG_LOADER_ID, loaderId);
        SearchPagerFragment fragment = new SearchPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Expects arguments set by newInstance; without them getArguments() is null and this
        // throws.
        mLoaderId = getArguments().getInt(ARG_LOADER_ID);
        mAdapter = new SearchPageAdapter(getChildFragmentManager(), getActivity());
        // Uses the activity's LoaderManager, so the loader is keyed by mLoaderId at activity
        // level; initLoader reuses an existing loader with that id instead of creating a new one.
        getActivity().getSupportLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.search_pager);
        pager.setAdapter(mAdapter);
        mSlidingTabLayout = view.findViewById(R.id.sliding_tabs);
        // Tabs are inflated from tab_indicator, with android.R.id.text1 as the view that holds
        // each title.
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setViewPager(pager);
        // From Marshmallow on, the theme-aware getColor overload is used with no theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6, null));
        else
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6));
        // The tab strip carries the header elevation that reloadView removes from the toolbar.
        ViewCompat.setElevation(mSlidingTabLayout, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
    }

    @Override
    public void onPause() {
        // mSearchView exists only after onCreateOptionsMenu has run, hence the null check.
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadView();
    }

    @Override
    public void onDestroy() {
        // The loader lives in the activity's LoaderManager, so it must be destroyed here or it
        // would outlive this fragment.
        getActivity().getSupportLoaderManager().destroyLoader(mLoaderId);
        super.onDestroy();
    }

    @NonNull
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return mAdapter.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle data) {
        // The adapter takes in the new result Bundle before the header is refreshed.
        mAdapter.onLoadFinished(loader, data);
        reloadView();
    }

    private void reloadView() {
        // Requires the host activity layout to contain toolbar_actionbar.
        final Toolbar toolbar = getActivity().findViewById(R.id.toolbar_actionbar);
        mSlidingTabLayout.setVisibility(View.VISIBLE);
        // A flat toolbar lets the toolbar and the raised tab strip read as one header.
        ViewCompat.setElevation(toolbar, 0);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Bundle> loader) {
        mAdapter.onLoaderReset(loader);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.search_advanced, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Removes the default width cap so the field spans the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // Keeps the field expanded rather than collapsed to an icon, both now and by default.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        // Search configuration comes from the host activity's searchable metadata.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Restores the last query text without submitting it again.
        searchView.setQuery(mQuery, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries are trimmed before submitting, so "  poe " searches for "poe".
                return submitQuery(query.trim());
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing is consumed and does nothing until the query is submitted.
                return true;
            }
        });
        // With a restored query, focus is dropped so the results stay visible and the field is not
        // left in typing mode.
        if (!TextUtils.isEmpty(mQuery)) {
            searchView.clearFocus();
        }
        // Kept for clearFocus in onPause and submitQuery.
        mSearchView = searchView;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Per SearchView's listener contract, returning true marks the submit as handled, and false
     * lets SearchView run its default action. An empty query with an existing loader returns true
     * without loading, so "   " trims to "" and nothing is fetched. In every other case it returns
     * false.
     */
    private boolean submitQuery(String query) {
        mSearchView.clearFocus();
        mQuery = query;
        // restart request
        Loader loader = getActivity().getSupportLoaderManager().getLoader(mLoaderId);
        if (loader != null) {
            if (query.isEmpty()) {
                return true;
            }
            ((CatalogSearchLoader) loader).forceLoad(query);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes taps on the search item so nothing else handles them; other items go to the
        // default handling.
        return item.getItemId() == R.id.action_search || super.onOptionsItemSelected(item);
    }

    @Override
    public SpannableString getTitle() {
        SpannableString actionBarTitle = new SpannableString(getString(R.string.menu_search));
        // Applies the font span across the whole title, from 0 to its length.
        actionBarTitle.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return actionBarTitle;
    }
}
