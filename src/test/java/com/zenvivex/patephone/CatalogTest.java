/*
 * Tests the catalogue screens: the genre list, a genre's subgenres shown as plates or as a list, a
 * genre route with its banner, a recreated genre screen, and a genre without books. Each test
 * starts the app, moves on by menu item, route or click, and waits for the stub server's data to
 * reach the views. shown() and recycler() look in the current mActivity, so the field must be
 * reassigned whenever the activity is replaced.
 */
package com.zenvivex.patephone;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivex.patephone.infrastructure.adapters.GenreRecycleAdapter;
import com.zenvivex.patephone.infrastructure.adapters.SubGenrePlateAdapter;
import com.zenvivex.patephone.infrastructure.adapters.SubgenreListAdapter;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.genre.GenreFragment;
import com.zenvivex.patephone.ui.genre.SimpleGenreFragment;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogTest extends AppTest {

    /**
     * Each test sets this through startApp or openGenre; after a recreate it is swapped for the
     * new instance.
     */
    private MainActivity mActivity;

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * findViewById returns the first view with this id anywhere in the activity.
     */
    private RecyclerView recycler() {
        return ((StatefulRecycleLayout) mActivity.findViewById(R.id.stateful_recycle_layout)).getRecyclerView();
    }

    private void openGenre(String route) {
        mActivity = startApp();
        Utils.routeTo(route, mActivity);
        // Waits for both the genre fragment and its list layout, because the route is committed
        // before the view exists.
        waitFor(() -> shown() instanceof GenreFragment && mActivity.findViewById(R.id.stateful_recycle_layout) != null);
    }

    @Test
    public void catalogShowsGenresThenSubgenresAsPlatesAndAsList() {
        mActivity = startApp();
        shadowOf(mActivity).clickMenuItem(R.id.menu_catalog);
        // Four top genres, and at least one row laid out, so that getChildAt(0) is not null.
        waitFor(() -> recycler().getAdapter().getItemCount() == 4 && recycler().getChildCount() > 0);
        TextView first = recycler().getChildAt(0).findViewById(R.id.label_title);
        assertEquals("Fiction", first.getText().toString());

        recycler().getChildAt(0).performClick();
        waitFor(() -> mActivity.findViewById(R.id.list_view) != null
                && ((ListView) mActivity.findViewById(R.id.list_view)).getCount() == 4);
        assertEquals("Fiction", mActivity.getSupportActionBar().getTitle().toString());
        ListView list = mActivity.findViewById(R.id.list_view);
        // Plates are the first mode shown for subgenres.
        assertTrue(list.getAdapter() instanceof SubGenrePlateAdapter);
        // Headings where the group changes: Classics (Novels, Short stories), Genre fiction (Crime, Fantasy).
        String[] headings = {"Classics", "", "Genre fiction", ""};
        for (int i = 0; i < 4; i++) {
            // A null convertView makes the adapter build a fresh row for each index, whether or
            // not that row is on screen.
            TextView group = list.getAdapter().getView(i, null, list).findViewById(R.id.group_name);
            assertEquals(headings[i], group.getText().toString());
            // The heading view is visible exactly when a heading text is expected.
            assertEquals(!headings[i].isEmpty(), group.getVisibility() == View.VISIBLE);
        }
        // A book in the Novels strip opens its book.
        RecyclerView strip = list.getChildAt(0).findViewById(R.id.books_plate);
        waitFor(() -> strip.getChildCount() == 1);
        strip.getChildAt(0).performClick();
        waitFor(() -> shown() instanceof BookFragment);
        // Pops back synchronously, so the plates are back before the switcher is clicked.
        mActivity.getSupportFragmentManager().popBackStackImmediate();

        shadowOf(mActivity).clickMenuItem(R.id.list_plate_switcher);
        ListView rows = mActivity.findViewById(R.id.list_view);
        assertTrue(rows.getAdapter() instanceof SubgenreListAdapter);
        waitFor(() -> rows.getChildCount() == 4);
        // Row 2 is Crime, and its count label reads 2.
        assertEquals("2", ((TextView) rows.getChildAt(2).findViewById(R.id.label_count)).getText().toString());
        rows.performItemClick(rows.getChildAt(2), 2, 13);
        waitFor(() -> shown() instanceof GenreFragment && mActivity.getSupportActionBar().getTitle() != null
                && "Crime".equals(mActivity.getSupportActionBar().getTitle().toString()));
        // The subgenre opens as a genre screen that holds a SimpleGenreFragment child.
        assertTrue(shown().getChildFragmentManager().findFragmentById(android.R.id.content)
                instanceof SimpleGenreFragment);

        // Back shows plates again, so the switch leads to the list.
        mActivity.onBackPressed();
        waitFor(() -> mActivity.findViewById(R.id.list_view) != null
                && ((ListView) mActivity.findViewById(R.id.list_view)).getCount() == 4);
        // The list mode from the earlier switch is not kept: plates show again, so one click
        // yields the list.
        shadowOf(mActivity).clickMenuItem(R.id.list_plate_switcher);
        assertTrue(((ListView) mActivity.findViewById(R.id.list_view)).getAdapter() instanceof SubgenreListAdapter);
    }

    @Test
    public void genreRouteShowsBannerAndBooks() {
        openGenre("genre/3");
        waitFor(() -> recycler().getAdapter().getItemCount() == 3);
        assertEquals(GenreRecycleAdapter.TYPE_HEADER, recycler().getAdapter().getItemViewType(0));
        assertEquals(GenreRecycleAdapter.TYPE_ITEM, recycler().getAdapter().getItemViewType(2));
    }

    @Test
    public void aRecreatedGenreKeepsOneScreenAndItsSwitcher() {
        mActivity = startApp();
        shadowOf(mActivity).clickMenuItem(R.id.menu_catalog);
        waitFor(() -> recycler().getChildCount() > 0);
        recycler().getChildAt(0).performClick();
        waitFor(() -> mActivity.findViewById(R.id.list_view) != null);
        mActivity.recreate();
        shadowOf(mActivity.getMainLooper()).idle();
        // recreate replaces the old activity, so the helpers must work on the current one.
        mActivity = (MainActivity) PatephoneApplication.getCurrentActivity();
        // A single child fragment shows that the recreated genre screen was not added twice.
        assertEquals(1, shown().getChildFragmentManager().getFragments().size());

        shadowOf(mActivity).clickMenuItem(R.id.list_plate_switcher);
        waitFor(() -> ((ListView) mActivity.findViewById(R.id.list_view)).getAdapter() instanceof SubgenreListAdapter);
    }

    @Test
    public void genreWithoutBooksShowsNothingFound() {
        openGenre("genre/4");
        StatefulRecycleLayout layout = mActivity.findViewById(R.id.stateful_recycle_layout);
        String nothing = mActivity.getString(R.string.nothing_found);
        // Scans the layout's direct children for a visible TextView that shows the nothing-found
        // text, which is how StatefulRecycleLayout presents its empty view.
        waitFor(() -> {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                if (v instanceof TextView && v.isShown() && nothing.contentEquals(((TextView) v).getText())) {
                    return true;
                }
            }
            return false;
        });
        // The list itself stays empty.
        assertEquals(0, recycler().getAdapter().getItemCount());
    }
}
