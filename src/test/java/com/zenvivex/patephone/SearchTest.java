/*
 * Robolectric tests of search, run against the StubServer: queries are submitted through the
 * toolbar SearchView and results are checked on each ViewPager tab. openSearch taps the search
 * menu item and waits for the action_search item before it returns the container fragment, and
 * submit must come after that because it reads the same item. tab switches the pager, idles, and
 * returns the view of the page that holds the user visible hint. shows searches a view tree for
 * shown text and is static.
 */
package com.zenvivex.patephone;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AuthorFragment;
import com.zenvivex.patephone.ui.search.SearchPagerFragment;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    /** Whether a shown TextView under view has text containing the given text. */
    static boolean shows(View view, String text) {
        // Matching is by substring on shown views only, so "Clara\nWinter" matches a label that
        // shows the two names on two lines.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Depth-first over all children, returning at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private SearchPagerFragment openSearch(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        // The action_search item is in the toolbar menu only once the search screen has put it
        // there, so submit can find it.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        return (SearchPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void submit(MainActivity activity, String query) {
        // setQuery with submit set to true sends the query as if the user had pressed search.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search);
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    private View tab(SearchPagerFragment search, int position) {
        ((ViewPager) search.getView().findViewById(R.id.search_pager)).setCurrentItem(position, false);
        // setCurrentItem without smooth scrolling, followed by an idle, lets the pager settle on
        // the new page.
        shadowOf(getMainLooper()).idle();
        // The pager's adapter marks the current page with a user visible hint; null comes back if
        // no page has it.
        for (Fragment page : search.getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page.getView();
            }
        }
        return null;
    }

    @Test
    public void searchShowsBooksAuthorsAndReadersAndOpensAnAuthor() throws Exception {
        MainActivity activity = startApp();
        SearchPagerFragment search = openSearch(activity);
        // The query has spaces before and after it.
        submit(activity, " winter ");
        waitFor(() -> shows(search.getView(), "Winter Letters"));
        // One query also sends a reader search request.
        assertTrue(server().received("/client-api/search/reader").size() > 0);
        // Tab 2 holds readers and tab 1 authors, and both list the name "Clara\nWinter".
        assertTrue(shows(tab(search, 2), "Clara\nWinter"));
        View authors = tab(search, 1);
        assertTrue(shows(authors, "Clara\nWinter"));
        ((StatefulRecycleLayout) authors).getRecyclerView().getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        // Clicking the first author row opens that author's screen in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AuthorFragment);
        assertEquals("Clara Winter", activity.getSupportActionBar().getTitle().toString());
    }

    /** An empty query is not searched; a tab with no results says nothing was found. */
    @Test
    public void emptyQueryIsIgnoredAndEmptyTabSaysNothingFound() throws Exception {
        MainActivity activity = startApp();
        SearchPagerFragment search = openSearch(activity);
        int searches = server().received("/client-api/search/book").size();
        // A query of only spaces must send no book search request.
        submit(activity, "   ");
        shadowOf(getMainLooper()).idle();
        assertEquals(searches, server().received("/client-api/search/book").size());
        String nothingFound = activity.getString(R.string.nothing_found);
        // Before a real search, no tab shows the "nothing found" text.
        assertFalse(shows(search.getView(), nothingFound));

        submit(activity, "harbor");
        waitFor(() -> shows(search.getView(), "The Silent Harbor"));
        // "harbor" finds a book but no author, so the authors tab shows the "nothing found" text.
        assertTrue(shows(tab(search, 1), nothingFound));
    }
}
