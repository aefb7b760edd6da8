/*
 * Drives the book screen's download badge through Robolectric and checks the badge label, the
 * files in the book's private folder, the stored book state and the Downloaded tab. Robolectric
 * only records service starts, so tap clicks the badge and then hands the recorded DownloadManager
 * intent to a service controller, playing the system's part. The After hook destroys any
 * controller still alive. The badge state is read from its content description, and files counts
 * the entries in the folder named after the book id.
 */
package com.zenvivex.patephone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.subscription.TrialInfoFragment;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from the book screen: start, pause and resume, failures, and the Downloaded tab.
 */
public class DownloadTest extends AppTest {

    /**
     * The one DownloadManager instance the tests drive. It is null before the first tap and is set
     * back to null once the service has stopped itself.
     */
    private ServiceController<DownloadManager> mService;

    @After
    public void stopService() {
        if (mService != null) {
            mService.destroy();
        }
    }

    private View openBook(MainActivity activity, int id) {
        Utils.routeTo("book/" + id, activity);
        // The badge counts as ready only once it exists and has a click listener; a click made
        // earlier could do nothing.
        waitFor(() -> activity.findViewById(R.id.loading_indicator) != null
                && activity.findViewById(R.id.loading_indicator).hasOnClickListeners());
        return activity.findViewById(R.id.loading_indicator);
    }

    /** Taps the download badge and runs the DownloadManager start it asks for, as the system would. */
    private void tap(View indicator) {
        indicator.performClick();
        Intent intent;
        // Skips recorded starts of other services. If the click started no DownloadManager, the
        // loop reaches a null intent and the test fails with an exception.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!new ComponentName(app, DownloadManager.class).equals(intent.getComponent()));
        // A service that called stopSelf is destroyed first, as the system would do, so the next
        // command goes to a newly created instance.
        if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
            mService.destroy();
            mService = null;
        }
        // The first tap builds and creates the service with its intent. Later taps give the new
        // intent to the same instance, so pause and resume reach the running download.
        mService = mService == null ? Robolectric.buildService(DownloadManager.class, intent).create()
                : mService.withIntent(intent);
        mService.startCommand(0, 1);
    }

    private String state(View indicator) {
        return indicator.getContentDescription().toString();
    }

    private int files(int bookId) {
        // getDir creates the folder when it is missing, so after a delete this counts 0 rather
        // than failing on a null list.
        return app.getDir(Integer.toString(bookId), Context.MODE_PRIVATE).list().length;
    }

    @Test
    public void downloadFillsTheBookFolderAndTheDownloadedTabWhoseDeleteRemovesIt() {
        MainActivity activity = MyBooksTest.startAppOwning(this, 10);
        View indicator = openBook(activity, 10);
        assertEquals("Download", state(indicator));
        tap(indicator);
        assertEquals("Downloading", state(indicator));
        waitFor(() -> "Downloaded".equals(state(indicator)));
        // The playlist and the five 10 s segments of the 42 s book.
        assertEquals(6, files(10));
        waitFor(() -> new File(app.getFilesDir(), "local.json").exists());

        StatefulRecycleLayout downloaded = MyBooksTest.tab(activity, 1);
        waitFor(() -> MyBooksTest.titles(downloaded).equals(Collections.singletonList("Bedtime Stories")));
        MyBooksTest.deleteFirst(downloaded);
        waitFor(() -> MyBooksTest.titles(downloaded).isEmpty());
        assertEquals(0, files(10));
        // After the delete, the book goes back to not downloaded.
        assertEquals(Book.REMOTE, Book.newInstance(10, null).getState(app));
        assertEquals(app.getString(R.string.empty_local), MyBooksTest.emptyText(downloaded));
    }

    @Test
    public void secondTapPausesAndThirdResumes() {
        MainActivity activity = MyBooksTest.startAppOwning(this, 11);
        View indicator = openBook(activity, 11);
        tap(indicator);
        // The second tap pauses, and the paused state is stored for the book.
        tap(indicator);
        assertEquals("Resume download", state(indicator));
        assertEquals(Book.PAUSED, Book.newInstance(11, null).getState(app));

        tap(indicator);
        assertEquals("Downloading", state(indicator));
        // On resume the queue image is cleared.
        assertNull(((ImageView) indicator.findViewById(R.id.queue_image)).getDrawable());
        waitFor(() -> "Downloaded".equals(state(indicator)));
        // The badge followed the progress reports, sent every 30 of the 90 segments.
        assertTrue(((TextView) indicator.findViewById(R.id.state_label)).getText().toString().matches("\\d+%"));
        // 91 = the playlist plus 90 segments.
        assertEquals(91, files(11));
    }

    @Test
    public void withoutAStreamTheTrialDialogShowsAndARefusedDownloadResets() {
        MainActivity activity = startApp();
        View indicator = openBook(activity, 1);
        // With no ad token this is a plain click, which must show the trial dialog instead of
        // downloading.
        indicator.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(TrialInfoFragment.TAG) != null);
        Intent started;
        // Drains every recorded service start and fails if any of them is DownloadManager.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertNotEquals(new ComponentName(app, DownloadManager.class), started.getComponent());
        }

        // An ad token the server no longer knows gives a stream URL that is refused.
        User.getInstance(app).setAdToken("revoked", app);
        // With a token set, the tap now starts the service, and the refused stream drives it back
        // to the Download state.
        tap(indicator);
        waitFor(() -> "Download".equals(state(indicator)));
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Book.REMOTE, Book.newInstance(1, null).getState(app));
        assertEquals(0, files(1));
    }
}
