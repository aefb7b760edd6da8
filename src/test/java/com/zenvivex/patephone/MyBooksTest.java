/*
 * Tests the three My books tabs and provides static helpers that DownloadTest also uses.
 * startAppOwning binds a PlayStoreBilling that reports one in-app purchase for the given book
 * before the app starts. tab opens My books if needed and returns the page view for a position.
 * titles, emptyText and deleteFirst read and edit that view. The tests cover the cloud tab having
 * no edit dialog, deleting from the viewed tab, moving old cloud.json and viewed.json lists to the
 * server, and keeping the tab types across recreation.
 */
package com.zenvivex.patephone;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.patephone.host.Host;
import com.zenvivex.patephone.host.PlayStoreBilling;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.mybooks.RemoteBooksDataSource;
import com.zenvivex.patephone.infrastructure.mybooks.ViewedBooksDataSource;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.stubserver.StubServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My books: the cloud, downloaded and viewed tabs and their edit dialog.
 */
public class MyBooksTest extends AppTest {

    /**
     * Starts the app for a Play Store account that owns the given book, and waits for the login
     * with that receipt.
     */
    static MainActivity startAppOwning(AppTest test, int bookId) {
        // Billing is bound before startApp, so the first login already sees the purchase.
        Host.bindBilling(test.app, new PlayStoreBilling(test.app) {
            @Override
            protected List<String> ownedPurchases(String type) {
                // Only the "inapp" type returns a purchase; any other type gets an empty list. For
                // book 3 the product id is com.zenvivex.patephone.book.3. The random orderId and
                // the current time make each receipt different.
                return "inapp".equals(type) ? Collections.singletonList("{\"productId\":\"com.zenvivex.patephone.book."
                        + bookId + "\",\"orderId\":\"" + UUID.randomUUID() + "\",\"purchaseTime\":"
                        + System.currentTimeMillis() + "}") : Collections.emptyList();
            }
        });
        MainActivity activity = test.startApp();
        test.waitFor(() -> User.getInstance(test.app).getAccessToken() != null);
        return activity;
    }

    /** Opens My books on the given tab (0 cloud, 1 downloaded, 2 viewed). */
    static StatefulRecycleLayout tab(MainActivity activity, int position) {
        // The pager exists only while My books is shown, so the menu is clicked just when it is
        // absent, and idling lets the screen attach.
        if (activity.findViewById(R.id.search_pager) == null) {
            shadowOf(activity).clickMenuItem(R.id.menu_my_books);
            shadowOf(getMainLooper()).idle();
        }
        ViewPager pager = activity.findViewById(R.id.search_pager);
        // Switches without animation; idling lets the page fragment be created and laid out.
        pager.setCurrentItem(position, false);
        shadowOf(getMainLooper()).idle();
        // For a position that already has a fragment, instantiateItem returns that fragment, whose
        // root view is the tab's layout.
        return (StatefulRecycleLayout) ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    static List<String> titles(StatefulRecycleLayout tab) {
        RecyclerView list = tab.getRecyclerView();
        List<String> titles = new ArrayList<>();
        // Reads only the rows laid out as child views, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.book_title)).getText().toString());
        }
        return titles;
    }

    /** The text of the tab's empty view, or null while it is hidden. */
    static String emptyText(StatefulRecycleLayout tab) {
        // The first visible TextView child is taken as the empty view; returns null when none is
        // visible.
        for (int i = 0; i < tab.getChildCount(); i++) {
            View child = tab.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    /** Long-presses the first row and picks Delete in the edit dialog. */
    static void deleteFirst(StatefulRecycleLayout tab) {
        tab.getRecyclerView().getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the label before clicking item 0 makes a reordered dialog fail here instead of
        // picking some other action.
        assertEquals("Delete", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
    }

    @Test
    public void cloudTabListsPurchasedBooksWithoutEditDialog() {
        MainActivity activity = startAppOwning(this, 3);
        StatefulRecycleLayout cloud = tab(activity, 0);
        waitFor(() -> titles(cloud).equals(Collections.singletonList("The Lindenau Case")));
        cloud.getRecyclerView().getChildAt(0).performLongClick();
        // Long-pressing a cloud row opens no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void viewedTabListsAnOpenedBookAndDeleteRemovesItOnTheServer() throws Exception {
        StubServer server = server();
        MainActivity activity = startApp();
        Utils.routeTo("book/2", activity);
        // Opening the book is what records it in the history on the server.
        waitFor(() -> server.received("/client-api/playlist/history/add/2").size() == 1);
        StatefulRecycleLayout viewed = tab(activity, 2);
        waitFor(() -> titles(viewed).equals(Collections.singletonList("Winter Letters")));

        deleteFirst(viewed);
        waitFor(() -> server.received("/client-api/playlist/history/remove/2").size() == 1
                && titles(viewed).isEmpty());
        assertEquals(app.getString(R.string.empty_history), emptyText(viewed));
    }

    @Test
    public void oldListsAreDeletedOnlyOnceEveryBookReachedTheServer() throws Exception {
        StubServer server = server();
        startAppOwning(this, 3);
        // Book 99 is no longer on the server, so both lists stay for the next start.
        write("cloud.json", "[{\"id\":12},{\"id\":99}]");
        write("viewed.json", "[{\"id\":12},{\"id\":99}]");
        // Each migrate sends the listed ids to the server; book 99 must reach both add paths
        // before the files are checked.
        RemoteBooksDataSource.getInstance().migrate(app);
        ViewedBooksDataSource.getInstance().migrate(app);
        waitFor(() -> server.received("/client-api/playlist/listened/add/99").size() == 1
                && server.received("/client-api/playlist/history/add/99").size() == 1);
        assertTrue(new File(app.getFilesDir(), "cloud.json").exists());
        assertTrue(new File(app.getFilesDir(), "viewed.json").exists());

        // With only book 12 left, which the server accepts, the viewed list is deleted after
        // migration.
        write("viewed.json", "[{\"id\":12}]");
        ViewedBooksDataSource.getInstance().migrate(app);
        waitFor(() -> !new File(app.getFilesDir(), "viewed.json").exists());
    }

    private void write(String name, String json) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void tabsKeepTheirTypeWhenTheActivityIsRecreated() {
        MainActivity activity = startApp();
        tab(activity, 0);
        // Idling completes the recreation; the new activity is fetched from the application
        // because the old reference is now stale.
        activity.recreate();
        shadowOf(getMainLooper()).idle();
        MainActivity recreated = (MainActivity) PatephoneApplication.getCurrentActivity();
        assertEquals("My books", recreated.getSupportActionBar().getTitle().toString());
        // Each position shows its own empty text, so the tabs kept their types after recreation.
        assertEquals(app.getString(R.string.empty_remote), emptyText(tab(recreated, 0)));
        assertEquals(app.getString(R.string.empty_local), emptyText(tab(recreated, 1)));
        assertEquals(app.getString(R.string.empty_history), emptyText(tab(recreated, 2)));
    }
}
