package com.zenvivex.patephone;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.collections.CollectionsFragment;
import com.zenvivex.patephone.ui.noteworthy.NoteworthyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the home feed, the collections list and one collection, against the stub server.
 */
public class HomeTest extends AppTest {

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Scrolls to the end until the list holds the given number of items. */
    private void scrollUntil(RecyclerView list, int count) {
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == count;
        });
    }

    @Test
    public void homeFeedShowsBannersCollectionsAndPagedEditorsChoice() {
        MainActivity activity = startApp();
        assertTrue(shown(activity) instanceof NoteworthyFragment);
        assertEquals("Noteworthy", activity.getSupportActionBar().getTitle().toString());
        RecyclerView feed = activity.findViewById(R.id.recycle_view);
        waitFor(() -> feed.getAdapter().getItemCount() > 2);
        TextView title = activity.findViewById(R.id.editors_choice_label);
        waitFor(() -> "Our picks this week".equals(title.getText().toString()));
        // Two recent collections and "view all".
        RecyclerView strip = activity.findViewById(R.id.recent_collections);
        waitFor(() -> strip.getAdapter().getItemCount() == 3);
        // Two banners loop through four pages.
        ViewPager banners = activity.findViewById(R.id.pager_banners);
        waitFor(() -> banners.getAdapter().getCount() == 4);
        // Banner row, collections row and the 11 books in two pages of 10.
        scrollUntil(feed, 2 + 11);
    }

    @Test
    public void viewAllOpensCollectionsAndACollectionWithItsBooks() {
        MainActivity activity = startApp();
        RecyclerView strip = activity.findViewById(R.id.recent_collections);
        waitFor(() -> strip.getAdapter().getItemCount() == 3
                && strip.findViewHolderForAdapterPosition(2) != null);
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> shown(activity) instanceof CollectionsFragment);

        RecyclerView cards = shown(activity).getView().findViewById(R.id.recycle_view);
        // The collection without books is dropped.
        waitFor(() -> cards.getAdapter().getItemCount() == 2 && cards.findViewHolderForAdapterPosition(1) != null);
        TextView name = cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.collection_name);
        assertEquals("LISTENERS' FAVOURITES", name.getText().toString());
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> shown(activity) instanceof CollectionFragment);

        RecyclerView books = shown(activity).getView().findViewById(R.id.recycle_view);
        // Header and 11 books in two pages.
        scrollUntil(books, 1 + 11);
        assertEquals("Listeners' favourites", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aCollectionThatFailsToLoadGoesBackWithItsToast() {
        MainActivity activity = startApp();
        Utils.routeTo("collection/99", activity);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.failed_to_load_collection_data), ShadowToast.getTextOfLatestToast());
        waitFor(() -> shown(activity) instanceof NoteworthyFragment);
    }
}
