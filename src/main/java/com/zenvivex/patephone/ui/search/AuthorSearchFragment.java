/*
 * Shows author search results in a StatefulRecycleLayout, switching between progress, empty, error
 * and list states. Data handed over by setSearchData before onCreate is stored and passed to the
 * adapter once the adapter exists. The adapter then reports load outcomes back through
 * onDataLoaded and onErrorLoad. Phones get a vertical list with dividers, while tablets get a grid
 * whose column count is rebuilt when the configuration changes.
 */
package com.zenvivex.patephone.ui.search;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.AdapterCallback;
import com.zenvivex.patephone.infrastructure.adapters.AuthorSearchAdapter;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import java.io.Serializable;
import java.util.List;

public class AuthorSearchFragment extends AbsItemSearchFragment implements AdapterCallback {

    private AuthorSearchAdapter mAdapter;
    private StatefulRecycleLayout mStatefulRecycleLayout;
    private RecyclerView mRecyclerView;
    /**
     * Kept so that data set before the adapter exists is not lost; onCreate replays it.
     */
    private Serializable mSearchData = null; // initialized on setSearchData()

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new AuthorSearchAdapter((AppCompatActivity) getActivity());
        mAdapter.setCallback(this);
        // Replays data that arrived before onCreate, while mAdapter was still null.
        if (mSearchData != null) {
            setSearchData(mSearchData);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStatefulRecycleLayout = view.findViewById(R.id.stateful_recycle_layout);
        mRecyclerView = mStatefulRecycleLayout.getRecyclerView();
        mRecyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        mRecyclerView.setHasFixedSize(true);
        // Only the phone list gets dividers; the tablet grid is left undecorated.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // From Lollipop on, the theme-aware overload is used, with null meaning no theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_dark, null)));
            else
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_dark)));
        }
        mRecyclerView.setAdapter(mAdapter);

        // Starts with blank text, so before any search the empty view shows only the icon and no
        // "nothing found" message.
        mStatefulRecycleLayout.initEmptyView("", R.drawable.search_empty, 0);
        // Needs mAdapter, which onCreate has already set because onViewCreated runs after it; when
        // the view is recreated with existing items, the list shows at once.
        if (getItemsCount() > 0) {
            mStatefulRecycleLayout.hideProgress();
            mStatefulRecycleLayout.hideEmptyView();
        } else {
            // Data was set but gave zero items, so this is a real empty result rather than no
            // search yet.
            if (mSearchData != null)
                mStatefulRecycleLayout.initEmptyView(R.string.nothing_found, R.drawable.search_empty, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Only tablets rebuild the layout manager, because the grid column count depends on the
        // new configuration.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            mRecyclerView.setLayoutManager(createLayoutManager(newConfiguration));
            mAdapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.LayoutManager createLayoutManager(Configuration newConfig) {
        return getResources().getBoolean(R.bool.is_tablet) ? // tablets display items in a grid layout
                new GridLayoutManager(getContext(), Utils.getNumberOfGridColumns(newConfig), LinearLayoutManager.VERTICAL, false) :
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void setSearchData(Serializable searchData) {
        mSearchData = searchData;
        if (mAdapter != null) {
            // searchData must be a List or null; any other Serializable fails this cast with a
            // ClassCastException.
            mAdapter.setData((List) mSearchData);
        }
    }

    @Override
    public int getItemsCount() {
        // Precondition: onCreate must have run, otherwise mAdapter is null.
        return mAdapter.getItemCount();
    }

    @Override
    public void onDataLoaded(int items) {
        // The adapter can report after the view is gone, and the layout field would then be stale.
        if (getView() == null) // view not created or already destroyed
            return;
        mStatefulRecycleLayout.hideProgress();
        // Zero items switches to the "nothing found" message; otherwise the empty view is hidden
        // so the list shows.
        if (items == 0)
            mStatefulRecycleLayout.initEmptyView(R.string.nothing_found, R.drawable.search_empty, 0);
        else
            mStatefulRecycleLayout.hideEmptyView();
    }

    @Override
    public void onErrorLoad() {
        // An error reuses the "nothing found" text and icon, but shown through the error state.
        mStatefulRecycleLayout.initErrorView(R.string.nothing_found, R.drawable.search_empty, 0);
    }
}
