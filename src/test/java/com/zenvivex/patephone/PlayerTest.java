/*
 * Drives PlayerService from the book, contents and timer screens, and with direct intents. It
 * checks the stored play progress, the stream chosen, the ad statistics and the calls to the
 * server. runPlayer plays the system's part: it hands recorded PlayerService starts to one
 * controller and destroys that controller once the service stops itself. It runs after each action
 * that may start or stop playback. Time moves on the main looper through idleFor, with
 * Thread.sleep where real time is measured. Books come from JSON through Gson, so each test sets
 * only the fields it needs.
 */
package com.zenvivex.patephone;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvivex.patephone.host.Host;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.ChaptersListResponse;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.infrastructure.storage.BooksManager;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.stubserver.StubServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.player.BookmarksFragment;
import com.zenvivex.patephone.ui.player.ContentsActivity;
import com.zenvivex.patephone.ui.player.TimerActivity;
import com.zenvivex.patephone.ui.player.TocFragment;
import com.zenvivex.patephone.ui.subscription.FirstAdsInfoFragment;
import com.zenvivex.patephone.ui.widgets.AccurateSeekBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {
    /**
     * JSON field giving book 1 a relative preview playlist path; with an ad token set, the ad
     * stream is derived from it.
     */
    private static final String PREVIEW = "\"preview_stream_url\":\"/stream/hls/preview/1/fileList.m3u8\"";

    /**
     * Controller of the PlayerService instance; null when none has been started or after it
     * stopped itself.
     */
    private ServiceController<PlayerService> mPlayer;

    @After
    public void stopPlayer() {
        if (mPlayer != null) {
            mPlayer.destroy();
        }
    }

    @Test
    public void playsSeeksAndPausesABookFromItsScreen() throws Exception {
        StubServer server = server();
        MainActivity activity = openBook();
        activity.findViewById(R.id.player_play_button).performClick();
        // Idling lets the dialog fragment attach before it is looked up.
        shadowOf(getMainLooper()).idle();
        // Without a subscription the book plays with ads, offered by the first-ads dialog.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FirstAdsInfoFragment.TAG));
        // Polls because the service start can follow asynchronous steps; a foreground notification
        // marks playback as running.
        waitFor(() -> {
            runPlayer();
            return mPlayer != null && shadowOf(mPlayer.get()).getLastForegroundNotification() != null;
        });
        assertNotNull(User.getInstance(app).getAdToken());
        // Play progress follows the looper clock: 1 s here plus 15 s below gives 16. The 2.1 s of
        // real sleep lets the real-time ad counter pass 2 s before the 15 s upload.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Seconds listened to ads are counted in real time and uploaded every 15 s.
        Thread.sleep(2100);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(16, BooksManager.getInstance(app).getPlayProgress(1));
        waitFor(() -> !server.received("/client-api/ad/stat/bulk").isEmpty());
        assertTrue(server.received("/client-api/ad/stat/bulk").get(0).contains("\"product_id\":1"));
        assertEquals(1, server.received("/client-api/playlist/listened/add/1").size());

        AccurateSeekBar seekBar = activity.findViewById(R.id.player_seek_bar);
        // Calling setProgress from code does not invoke the listener's stop-tracking hook, so the
        // hook is called by hand to commit the 1800 s seek.
        seekBar.setProgress(1800);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        runPlayer();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.player_play_button).performClick();
        runPlayer();
        // The second play-button press paused playback, so no book is playing.
        assertNull(PlayerService.getPlayingBook());
        int position = BooksManager.getInstance(app).getPlayProgress(1);
        // Allows one second of drift around the 1800 s seek.
        assertEquals(1800, position, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second the seek bar shows the saved position.
        assertEquals(position, seekBar.getProgress());
        activity.findViewById(R.id.player_timer_button).performClick();
        assertEquals(TimerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The progress bar on My books must show the same saved position.
        shadowOf(activity).clickMenuItem(R.id.menu_my_books);
        waitFor(() -> {
            ProgressBar progress = activity.findViewById(R.id.progress);
            return progress != null && progress.getProgress() == position;
        });
    }

    @Test
    public void bookmarksAndChaptersSeekThePlayer() {
        MainActivity activity = openBook();
        Intent[] contents = new Intent[1];
        waitFor(() -> {
            // Clicked on each poll because the started intent carries the chapters only once they
            // have loaded.
            activity.findViewById(R.id.player_contents_button).performClick();
            contents[0] = shadowOf(activity).getNextStartedActivity();
            return contents[0].getSerializableExtra("contents") != null;
        });
        // Adds a bookmark at the current position, 0 s.
        activity.findViewById(R.id.player_bookmark_button).performClick();
        ContentsActivity contentsActivity = Robolectric.buildActivity(ContentsActivity.class, contents[0]).setup().get();
        ((ViewPager) contentsActivity.findViewById(R.id.search_pager)).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();

        // The bookmark at 0 s is named after the first chapter; a long-press deletes it.
        ListView bookmarks = list(contentsActivity, BookmarksFragment.class);
        assertEquals(1, bookmarks.getAdapter().getCount());
        TextView title = bookmarks.getAdapter().getView(0, null, bookmarks).findViewById(R.id.label_title);
        assertEquals("Arrival", title.getText().toString());
        bookmarks.showContextMenuForChild(bookmarks.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, bookmarks.getAdapter().getCount());

        ListView chapters = list(contentsActivity, TocFragment.class);
        // Choosing chapter 1 closes the contents screen and makes the player start again at that
        // chapter.
        chapters.performItemClick(chapters.getChildAt(1), 1, 1);
        assertTrue(contentsActivity.isFinishing());
        waitFor(() -> {
            runPlayer();
            return PlayerService.getPlayingBook() != null && mPlayer.get() != null
                    && shadowOf(mPlayer.get()).getLastForegroundNotification() != null;
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        long chapterSeconds = ((ChaptersListResponse) contents[0].getSerializableExtra("contents"))
                .getChapter(1).getTime() / 1000;
        // The chapter time is in ms, so /1000 gives seconds, and the 1 s idle adds one more.
        assertEquals(chapterSeconds + 1, BooksManager.getInstance(app).getPlayProgress(1));
    }

    @Test
    public void sleepTimerCountsDownAndPauses() {
        play(freeBook());
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        TextView label = timer.findViewById(R.id.timer_label);
        timer.findViewById(R.id.button_15_min).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 15:00 minus the one second idled.
        assertEquals("14:59", label.getText().toString());
        // As if 14:58 more had passed.
        PlayerService.setTimerLeft(1000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        runPlayer();
        assertEquals("00:00", label.getText().toString());
        assertNull(PlayerService.getPlayingBook());
        // 2 = the second before the timer was shortened plus the second after.
        assertEquals(2, BooksManager.getInstance(app).getPlayProgress(5));
    }

    @Test
    public void unpluggingTheHeadsetPauses() {
        Book book = freeBook();
        play(book);
        // A plug event with state 1 keeps the book playing; state 0 below pauses it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        runPlayer();
        assertEquals(book, PlayerService.getPlayingBook());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        runPlayer();
        assertNull(PlayerService.getPlayingBook());
    }

    @Test
    public void playsTheDownloadedThenTheFreeThenTheAllowedStream() {
        List<DataSource> sources = new ArrayList<>();
        // Records every data source the media player is given, in order, so each stream choice can
        // be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION_MS, 0);
        });
        Book free = freeBook();
        play(free);
        // The relative free path is resolved against the streaming host.
        assertEquals(DataSource.toDataSource("https://api.streaming.example/stream/hls/free/5/fileList.m3u8"),
                sources.get(0));
        // Pauses and marks book 5 as downloaded, so the next play uses the local playlist in the
        // book's folder.
        app.startService(new Intent(app, PlayerService.class).setAction("player.force_pause"));
        runPlayer();
        BooksManager.getInstance(app).setState(5, Book.DOWNLOADED);
        play(free);
        assertEquals(DataSource.toDataSource("file://" + free.getDirectory(app) + "/fileList.m3u8"), sources.get(1));
        // With an ad token, "preview" in book 1's path becomes "ad".
        User.getInstance(app).setAdToken("ad-token", app);
        play(book("{\"id\":1," + PREVIEW + "}"));
        assertEquals(DataSource.toDataSource("https://api.streaming.example/stream/hls/ad/1/fileList.m3u8"),
                sources.get(2));
    }

    @Test
    public void theAdStreamKeepsThePortOfAnAbsolutePreviewAddress() {
        String serverUrl = server().url();
        User.getInstance(app).setAdToken("ad-token", app);
        Book book = book("{\"id\":1,\"preview_stream_url\":\"" + serverUrl + "/stream/hls/preview/1/fileList.m3u8\"}");
        // An absolute preview address keeps its host and port; only "preview" becomes "ad".
        assertEquals(serverUrl + "/stream/hls/ad/1/fileList.m3u8", book.getStreamUrl(app));
    }

    @Test
    public void statsThatFailToUploadAreKept() throws Exception {
        StubServer server = server();
        // API calls go under /offline, where uploads are expected to fail. The finally block
        // restores the plain base for later tests.
        System.setProperty("patephone.api", server.url() + "/offline");
        try {
            User.getInstance(app).setAdToken("ad-token", app);
            play(book("{\"id\":1," + PREVIEW + "}"));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(2100);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
            waitFor(() -> !server.received("/offline/client-api/ad/stat/bulk").isEmpty());
            // After the failed upload, the seconds stay in the local stats table.
            waitFor(() -> adStatsSeconds(1) >= 2);
        } finally {
            System.setProperty("patephone.api", server.url());
        }
    }

    private MainActivity openBook() {
        MainActivity activity = startApp();
        Utils.routeTo("book/1", activity);
        waitFor(() -> "The Silent Harbor".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        return activity;
    }

    private static Book freeBook() {
        // Gives book 5 a free period ending one day (86,400,000 ms) from now, so the free stream
        // is allowed.
        return book("{\"id\":5,\"title\":\"The Glass Forest\",\"free_stream_url\":\"/stream/hls/free/5/fileList.m3u8\","
                + "\"free_period_end\":" + (System.currentTimeMillis() + 86400000L) + "}");
    }

    private static Book book(String json) {
        return new Gson().fromJson(json, Book.class);
    }

    private void play(Book book) {
        // A seek to 0 with the book attached starts playback from the beginning.
        app.startService(new Intent(app, PlayerService.class).setAction("player.seek")
                .putExtra("book", book).putExtra("seconds", 0L));
        runPlayer();
    }

    /**
     * Does the system's part for PlayerService: hands it the intents the app started it with, and
     * destroys it once it has stopped itself.
     */
    private void runPlayer() {
        shadowOf(getMainLooper()).idle();
        // Drains every recorded start; starts of other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, PlayerService.class).equals(intent.getComponent())) {
                if (mPlayer == null) {
                    mPlayer = Robolectric.buildService(PlayerService.class, intent).create();
                }
                mPlayer.withIntent(intent).startCommand(0, 0);
            }
        }
        // Idles again so work posted by the commands runs before the stop check.
        shadowOf(getMainLooper()).idle();
        if (mPlayer != null && shadowOf(mPlayer.get()).isStoppedBySelf()) {
            mPlayer.destroy();
            mPlayer = null;
        }
    }

    private ListView list(ContentsActivity activity, Class<? extends ListFragment> type) {
        Fragment contents = activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
        for (Fragment fragment : contents.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((ListFragment) fragment).getListView();
            }
        }
        // Fails with the fragment type's name when no such list is attached.
        throw new AssertionError(type.getSimpleName());
    }

    private int adStatsSeconds(int bookId) {
        // Opens the stats database read-only; try-with-resources closes both the cursor and the
        // database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("stats_ad.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT progress FROM stats_ad WHERE bookId=?",
                     new String[]{String.valueOf(bookId)})) {
            // Returns 0 when the book has no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
