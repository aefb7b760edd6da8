/*
 * Tests the home feed, the collections list and a single collection in MainActivity against the
 * stub server, finding the current screen through the container fragment. scrollUntil keeps
 * scrolling to the end so the paged lists fetch their next page. backFromABook opens a book and
 * pops back, which stops and restarts the screen. After that, the tests check that results
 * delivered again did not duplicate items. One test drives EditorChoicesLoader directly, checking
 * that a page arriving while the loader is stopped is held until it starts again.
 */
package com.zenvivex.patephone;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.patephone.infrastructure.loaders.EditorChoicesLoader;
import com.zenvivex.patephone.infrastructure.models.EditorsChoiceResponse;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.stubserver.StubServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.collections.CollectionsFragment;
import com.zenvivex.patephone.ui.noteworthy.NoteworthyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the home feed, the collections list and one collection, against the stub server.
 */
public class HomeTest extends AppTest {
    /**
     * Request path of the editors' choice pages, used to count requests on the stub server.
     */
    private static final String EDITORS_CHOICE = "/client-api/books/editorschoice";

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Scrolls to the end until the list holds the given number of items, the last a book (type 0). */
    private void scrollUntil(RecyclerView list, int count) {
        waitFor(() -> {
            // Scrolling to the last item on each poll lets the list ask for the next page. The
            // type check stops an item of another type at the end from satisfying the count.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == count && list.getAdapter().getItemViewType(count - 1) == 0;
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

        // Back from a book, the last page delivered again is not added again.
        backFromABook(activity);
        assertEquals(2 + 11, feed.getAdapter().getItemCount());
    }

    /** Opens a book over the screen shown and goes back to that screen, which stops and starts it. */
    private void backFromABook(MainActivity activity) {
        Fragment screen = shown(activity);
        Utils.routeTo("book/1", activity);
        waitFor(() -> shown(activity) instanceof BookFragment);
        activity.getSupportFragmentManager().popBackStack();
        // Waits for the same fragment instance to be resumed, so the check covers a restart and
        // not a new screen.
        waitFor(() -> shown(activity) == screen && screen.isResumed());
    }

    @Test
    public void aPageThatArrivesWhileTheFeedIsStoppedIsDeliveredWhenItStartsAgain() {
        StubServer server = server();
        int requests = server.received(EDITORS_CHOICE).size();
        EditorChoicesLoader loader = new EditorChoicesLoader(app, 0);
        List<EditorsChoiceResponse> delivered = new ArrayList<>();
        loader.registerListener(0, (l, data) -> delivered.add(data));
        loader.startLoading();
        // Stopping right after start leaves the request in flight while the loader is stopped.
        loader.stopLoading();
        waitFor(() -> server.received(EDITORS_CHOICE).size() == requests + 1);
        // One more second of wall-clock time gives a late delivery the chance to show up wrongly.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(delivered.isEmpty());

        // Starting again delivers the held page at once: one result of 10 books, and no second
        // request.
        loader.startLoading();
        assertEquals(1, delivered.size());
        assertEquals(10, delivered.get(0).getBooks().size());
        assertEquals(requests + 1, server.received(EDITORS_CHOICE).size());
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
        // A cover for each of the four books of the first collection.
        View seaStories = cards.findViewHolderForAdapterPosition(0).itemView;
        int covers = 0;
        // Counts the visible slots among the five image views of the first card.
        for (int id : new int[] {R.id.image_0, R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4}) {
            covers += seaStories.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(4, covers);
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> shown(activity) instanceof CollectionFragment);

        RecyclerView books = shown(activity).getView().findViewById(R.id.recycle_view);
        // Header and 11 books in two pages.
        scrollUntil(books, 1 + 11);
        assertEquals("Listeners' favourites", activity.getSupportActionBar().getTitle().toString());

        // Results delivered again on the way back are not added again.
        backFromABook(activity);
        // Still 12 items after the book is popped, so the redelivered pages were not appended.
        assertEquals(1 + 11, books.getAdapter().getItemCount());
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> shown(activity) instanceof CollectionsFragment && shown(activity).isResumed());
        // The collections list also keeps its 2 cards after it is resumed.
        assertEquals(2, cards.getAdapter().getItemCount());
    }

    @Test
    public void aCollectionThatFailsToLoadGoesBackWithItsToast() {
        MainActivity activity = startApp();
        // Collection 99 fails to load on the stub server, so the app shows the toast and returns
        // to the home feed.
        Utils.routeTo("collection/99", activity);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.failed_to_load_collection_data), ShadowToast.getTextOfLatestToast());
        waitFor(() -> shown(activity) instanceof NoteworthyFragment);
    }
}
