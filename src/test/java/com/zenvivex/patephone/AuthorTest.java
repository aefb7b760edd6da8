/*
 * Tests the author screen through routes against the stub server. An author with a description
 * shows an about page and a books tab, one without a description shows only books, and a failed
 * load shows a toast and returns to the start screen. openAuthor routes, lets the main looper
 * commit the transaction, and then waits for AuthorFragment to put its chosen child in its root
 * container.
 */
package com.zenvivex.patephone;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AdvancedAuthorFragment;
import com.zenvivex.patephone.ui.author.AuthorFragment;
import com.zenvivex.patephone.ui.author.BriefAuthorFragment;
import com.zenvivex.patephone.ui.noteworthy.NoteworthyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.zenvivex.patephone.SearchTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthorTest extends AppTest {

    /**
     * The cast assumes the route put an AuthorFragment in the container; its child only appears
     * later, so the helper waits for it.
     */
    private Fragment openAuthor(MainActivity activity, String route) {
        Utils.routeTo(route, activity, null);
        shadowOf(getMainLooper()).idle();
        AuthorFragment author = (AuthorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> author.getChildFragmentManager().findFragmentById(R.id.root_container) != null);
        return author.getChildFragmentManager().findFragmentById(R.id.root_container);
    }

    /** An author with a description: the about page with its links, and the books in the next tab. */
    @Test
    public void authorShowsAboutPageAndBooks() throws Exception {
        MainActivity activity = startApp();
        Fragment advanced = openAuthor(activity, "author/1");
        assertTrue(advanced instanceof AdvancedAuthorFragment);
        // The word comes from the author's description, so its arrival means the about page has
        // loaded.
        waitFor(() -> shows(advanced.getView(), "harbours"));
        TextView about = advanced.getView().findViewById(R.id.author_description_label);
        // The description keeps its link as a URLSpan, and the test checks the address of the
        // first span.
        assertEquals("https://publisher.example/anna-berg",
                ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class)[0].getURL());

        ((ViewPager) advanced.getView().findViewById(R.id.search_pager)).setCurrentItem(1, false);
        waitFor(() -> shows(advanced.getView(), "The Little Boat"));
        assertTrue(shows(advanced.getView(), "Winter Letters"));
        // Showing the books tab fetched the author's books exactly once.
        assertEquals(1, server().received("/client-api/author/1/books").size());
    }

    /** A second author opened over one with a description loads on its own, under its own name. */
    @Test
    public void secondAuthorShowsItsOwnNameAndBooks() {
        MainActivity activity = startApp();
        // An author with a description gets the advanced fragment, and the next route opens on top
        // of it.
        assertTrue(openAuthor(activity, "author/3") instanceof AdvancedAuthorFragment);
        Fragment brief = openAuthor(activity, "author/4/Paul Adler");
        assertTrue(brief instanceof BriefAuthorFragment);
        waitFor(() -> shows(brief.getView(), "Stars and Atoms"));
        // The action bar takes its title from the last segment of the route.
        assertEquals("Paul Adler", String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    /** Without a description (and opened without a name) the books are shown alone. */
    @Test
    public void authorWithoutDescriptionShowsOnlyBooks() {
        MainActivity activity = startApp();
        Fragment brief = openAuthor(activity, "author/4");
        assertTrue(brief instanceof BriefAuthorFragment);
        waitFor(() -> shows(brief.getView(), "Stars and Atoms"));
    }

    @Test
    public void failedLoadShowsErrorAndGoesBack() {
        MainActivity activity = startApp();
        // A reader route whose load fails still reports the author-data error message.
        Utils.routeTo("reader/999", activity, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.failed_load_author_data), ShadowToast.getTextOfLatestToast());
        // Drains the looper so the screen left after the failure is in the container.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoteworthyFragment);
    }
}
