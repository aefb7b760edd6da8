/*
 * onStartCommand either seeks in the open player, fetches an ad token through AdsManager before
 * opening, or opens the book at once. open releases any old MediaPlayer, records the book in the
 * my-books sources, starts stats, picks the stream URL and prepares asynchronously. The static
 * sPlayingBook and sTimerLeft are read by other classes through the static getters. mPrepared
 * gates every use of the player by the ticker and by pause. onDestroy undoes what onCreate set up
 * and clears sPlayingBook.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.mybooks.MyBooksHelper;
import com.zenvivex.patephone.infrastructure.mybooks.RemoteBooksDataSource;
import com.zenvivex.patephone.infrastructure.receivers.HeadsetPlugReceiver;
import com.zenvivex.patephone.infrastructure.storage.BooksManager;
import com.zenvivex.patephone.infrastructure.utils.Logger;
import com.zenvivex.patephone.infrastructure.utils.PrefUtils;
import com.zenvivex.patephone.infrastructure.utils.TrackingUtils;
import com.zenvivex.patephone.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one book with MediaPlayer, in the foreground, and runs only while it plays: "player.seek"
 * (extras "book" and "seconds") plays that book from that position, "player.force_pause" saves
 * the position and stops. Each second it saves the position, feeds the listening stats and counts
 * the sleep timer down.
 */
public class PlayerService extends Service {
    /**
     * The channel is created in onCreate on Android O and later, and buildNotification refers to
     * it.
     */
    private static final String PLAYER_NOTIFICATION_CHANNEL_ID = "player_channel";
    /**
     * The same id is used for every startForeground call, so each opened book replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 4;

    /**
     * Milliseconds of playback left before the sleep timer pauses, 0 when off.
     */
    private static long sTimerLeft;
    private static Book sPlayingBook;

    /**
     * Created on the thread that constructs the service, and mTicker runs on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final HeadsetPlugReceiver mHeadsetPlugReceiver = new HeadsetPlugReceiver();
    private MediaPlayer mPlayer;
    /**
     * False from the start of open until onPrepared fires; the ticker and pause touch mPlayer only
     * while it is true.
     */
    private boolean mPrepared;
    /**
     * Set in onDestroy so that an ad-token callback arriving later does not open a player in a
     * stopped service.
     */
    private boolean mDestroyed;
    /**
     * Null when the current mode is NONE; otherwise it is kept open across books of the same mode.
     */
    private StatsManager mStats;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker runs every second whatever the state, but only does work while a prepared
            // player exists.
            if (mPrepared) {
                final int bookId = sPlayingBook.getId();
                // Milliseconds are cut down to whole seconds, so 83500 ms is saved as 83.
                BooksManager.getInstance(PlayerService.this).setPlayProgress(bookId, mPlayer.getCurrentPosition() / 1000);
                if (mStats != null) {
                    int seconds = mStats.listenedSeconds(false, bookId, sPlayingBook.isDownloaded(PlayerService.this),
                            PrefUtils.getPlayerSpeed(PlayerService.this));
                    // The seconds counted are added to the ads tally only in ADS mode.
                    if (mStats.getMode() == StatsManager.StatsMode.ADS) {
                        PrefUtils.addAdsListenedSeconds(seconds, PlayerService.this);
                    }
                }
                if (sTimerLeft > 0) {
                    // Counts down only on prepared ticks. For example, 2500 ms becomes 1500, then
                    // 500, then 0, where max stops it going below 0; the last tick sends
                    // playerTimerReached and pauses.
                    sTimerLeft = Math.max(sTimerLeft - 1000, 0);
                    Intent intent = new Intent(sTimerLeft > 0 ? "playerTimerChanged" : "playerTimerReached");
                    LocalBroadcastManager.getInstance(PlayerService.this)
                            .sendBroadcast(intent.putExtra("playerTimerTimestamp", sTimerLeft));
                    if (sTimerLeft == 0) {
                        pause();
                    }
                }
            }
            // Reposted after every tick until onDestroy removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    public static long getTimerLeft() {
        return sTimerLeft;
    }

    public static void setTimerLeft(long ms) {
        sTimerLeft = ms;
    }

    /**
     * The book playing or about to, null while nothing plays.
     */
    public static Book getPlayingBook() {
        return sPlayingBook;
    }

    /**
     * The downloaded playlist first, then the free stream, then what Book allows the user (the
     * full or the ad stream), else the preview.
     */
    private String getStreamUrl(Book book) {
        // A downloaded book plays from its local manifest even when a stream is also available.
        if (book.isDownloaded(this)) {
            return Uri.fromFile(new File(book.getDirectory(this), Book.MANIFEST_FILENAME)).toString();
        }
        if (book.isFreeStreamAvailable()) {
            return book.getFreeStreamUrl();
        }
        String url = book.getStreamUrl(this);
        // Falls back to the preview when Book gives no stream URL for this user.
        return url != null ? url : book.getPreviewStreamUrl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The plug broadcast reaches only receivers registered at run time.
        registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Notification channels exist only from Android O on; NotificationCompat ignores the
        // channel id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(PLAYER_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.player_notifications_channel_description));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The first tick comes one second after creation.
        mHandler.postDelayed(mTicker, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "player.seek".equals(intent.getAction())) {
            final Book book = (Book) intent.getSerializableExtra("book");
            // The long is narrowed to int before the multiply, so 90 seconds gives 90000 ms.
            final int position = (int) intent.getLongExtra("seconds", 0) * 1000;
            // For the prepared book that Book.equals matches, it only seeks and does not reopen.
            if (mPrepared && book.equals(sPlayingBook)) {
                mPlayer.seekTo(position);
            } else if (AdsManager.isAdStream(this, book)) {
                // Set before the token arrives, so getPlayingBook already reports the book while
                // AdsManager waits.
                sPlayingBook = book;
                new AdsManager(this).prepareAdStream(() -> {
                    // AdsManager runs this callback even when no token came, and then Book gives
                    // the preview.
                    if (!mDestroyed) open(book, position);
                });
            } else {
                open(book, position);
            }
        } else if (intent != null && "player.force_pause".equals(intent.getAction())) {
            pause();
        }
        // Not sticky: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void open(Book book, final int position) {
        if (mPlayer != null) {
            // The old player is released before being replaced, and mPrepared drops to false so
            // the ticker leaves the new one alone until it is ready.
            mPlayer.release();
        }
        mPrepared = false;
        sPlayingBook = book;
        MyBooksHelper.getInstance().setCurrentBook(book, this);
        RemoteBooksDataSource.getInstance().add(book, null);
        TrackingUtils.sendPlaybackStarted(book.getId(), !book.isDownloaded(this));
        openStats(book);

        User user = User.getInstance(this);
        // The media request does not pass through ApiManager's interceptor, so the tokens go into
        // these headers here.
        Map<String, String> headers = new HashMap<>();
        if (user.getAccessToken() != null) {
            headers.put("X-AUTH-TOKEN", user.getAccessToken());
        }
        if (user.getAdToken() != null) {
            headers.put("X-AD-TOKEN", user.getAdToken());
        }
        mPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            // Seeking before start makes playback begin at the saved position.
            mp.seekTo(position);
            mp.start();
            // Speed is applied only from Android M on, where PlaybackParams exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mp.setPlaybackParams(new PlaybackParams().setSpeed(PrefUtils.getPlayerSpeed(this)));
            }
        });
        // Also called after an error the player could not handle.
        mPlayer.setOnCompletionListener(mp -> pause());
        try {
            mPlayer.setDataSource(this, Uri.parse(getStreamUrl(book)), headers);
            // Returns at once; the prepared listener above fires later.
            mPlayer.prepareAsync();
            startForeground(NOTIFICATION_ID, buildNotification(book));
        } catch (IOException e) {
            Logger.errorLog(this, "Failed to play book " + book.getId() + ": " + e);
            // When setDataSource throws, the service stops and onDestroy cleans up.
            stopSelf();
        }
    }

    /**
     * Listening counts as subscription listening for subscribers and bought books, as ad listening
     * in the ad stream, and not at all in the free or preview stream.
     */
    private void openStats(Book book) {
        StatsManager.StatsMode mode = StatsManager.StatsMode.NONE;
        // Subscription or purchase is checked first. The ads mode also needs a token already held,
        // so a failed token request counts nothing.
        if (User.getInstance(this).hasSubscription() || book.isPurchased()) {
            mode = StatsManager.StatsMode.SUBSCRIPTION;
        } else if (AdsManager.isAdStream(this, book) && User.getInstance(this).getAdToken() != null) {
            mode = StatsManager.StatsMode.ADS;
        }
        // Changing mode closes the old stats; keeping the same mode reuses the open instance.
        if (mStats != null && mStats.getMode() != mode) {
            mStats.close();
            mStats = null;
        }
        if (mStats == null && mode != StatsManager.StatsMode.NONE) {
            mStats = StatsManager.createInstance(mode, this);
            mStats.open();
        }
    }

    private Notification buildNotification(Book book) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, PLAYER_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(book.getTitle())
                .setContentIntent(pendingIntent)
                .setSound(null)
                .build();
    }

    /**
     * Saves the position and stops the service, which ends playback.
     */
    private void pause() {
        // The position is saved only for a prepared player; before that there is nothing to read.
        if (mPrepared) {
            mPlayer.pause();
            BooksManager.getInstance(this).setPlayProgress(sPlayingBook.getId(), mPlayer.getCurrentPosition() / 1000);
        }
        // Stopping the service leads to onDestroy, which releases the player.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        // The ticker is removed before the player is released, so it never reads a released
        // player.
        mHandler.removeCallbacks(mTicker);
        unregisterReceiver(mHeadsetPlugReceiver);
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (mStats != null) {
            mStats.close();
        }
        // Cleared so getPlayingBook reports nothing once playback has ended.
        sPlayingBook = null;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents and never bound.
        return null;
    }
}
