package com.zenvivex.patephone.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.utils.Constants;
import com.zenvivex.patephone.ui.search.SearchPagerFragment;

/**
 * A screen with a search action in the toolbar that opens the search screen over it.
 */
public abstract class BaseSearchableFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SearchPagerFragment.newInstance(Constants.CATALOG_SEARCH_LOADER_ID))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
