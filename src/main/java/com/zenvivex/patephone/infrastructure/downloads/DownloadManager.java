/*
 * Runs book downloads as a started service and keeps the process in the foreground while any are
 * active. Each download is a BookDownloadTask on the AsyncTask thread pool, tracked by book id in
 * two parallel sparse arrays. onStartCommand starts a download, or cancels one already running for
 * that book. A local broadcast receiver takes progress, completion and cancel messages, updates
 * BooksManager and rebroadcasts each event under a per-book action name. A Wi-Fi lock and a
 * notification showing the task count are held while the arrays are non-empty, and the service
 * stops itself once the last entry is removed.
 */
package com.zenvivex.patephone.infrastructure.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.mybooks.DownloadedBooksDataSource;
import com.zenvivex.patephone.infrastructure.storage.BooksManager;
import com.zenvivex.patephone.ui.MainActivity;

/**
 * Generic class that keeps track of all downloads. Also that service is responsible of
 * entering and leaving the foreground state when necessary.
 */
public class DownloadManager extends Service {

    /**
     * Used to create the channel in onCreate, delete it in onDestroy and build the notification in
     * createNotification, so all three must use the same value.
     */
    private static final String DOWNLOADS_NOTIFICATION_CHANNEL_ID = "downloads_channel";

    /**
     * EXTRA_BOOK carries a serialized Book into onStartCommand; the other keys are read from
     * incoming broadcasts and re-put on the per-book broadcasts.
     */
    public static final String EXTRA_BOOK = "dlmgr.book";
    public static final String EXTRA_BOOK_ID = "dlmgr.bookid";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "dlmgr.progress";
    public static final String EXTRA_DOWNLOAD_STATUS = "dlmgr.dlst";

    /**
     * Both receiver actions and prefixes of the per-book action names, e.g. book 42 finishing is
     * rebroadcast as "dlmgr.finished42".
     */
    public static final String DOWNLOAD_FINISHED = "dlmgr.finished";
    public static final String PROGRESS_CHANGED = "dlmgr.dlprgrsch";

    /**
     * ACTION_DOWNLOAD is matched in onStartCommand, while CANCEL_DOWNLOAD arrives through the
     * local broadcast receiver.
     */
    public static final String ACTION_DOWNLOAD = "dlmgr.download";
    public static final String CANCEL_DOWNLOAD = "dlmgr.cancel";

    private static final int NOTIFICATION_ID = 3;

    /**
     * Both arrays are keyed by book id and kept in step: every put and remove touches both.
     * mTasks.size() is the active download count shown in the notification and checked to decide
     * when to stop.
     */
    private SparseArray<BookDownloadTask> mTasks;
    private SparseArray<Book> mBooks;

    private WifiManager.WifiLock mWifiLock;

    @Override
    public void onCreate() {
        super.onCreate();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "pf_download_lock");
        // Reference counted, but acquireWifiLock and releaseWifiLock check isHeld first, so the
        // count stays at 0 or 1 and one release frees it.
        mWifiLock.setReferenceCounted(true);

        mTasks = new SparseArray<>();
        mBooks = new SparseArray<>();

        IntentFilter filter = new IntentFilter();
        filter.addAction(DOWNLOAD_FINISHED);
        filter.addAction(PROGRESS_CHANGED);
        filter.addAction(CANCEL_DOWNLOAD);
        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // service.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadBroadcastReceiver, filter);

        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                final String channelName = getString(R.string.app_name);
                final String channelDescription =
                        getString(R.string.downloads_notifications_channel_description);
                final NotificationChannel channel = new NotificationChannel(
                        DOWNLOADS_NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelDescription);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                // With no sound, lights or vibration, each repost from createNotification updates
                // the notification silently.
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Safe to call whether or not a download was running, since releaseWifiLock is a no-op
        // when the lock is not held.
        releaseWifiLock();

        stopForeground(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The channel is removed on every destroy and created again by the next onCreate.
                notificationManager.deleteNotificationChannel(DOWNLOADS_NOTIFICATION_CHANNEL_ID);
            }
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadBroadcastReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void acquireWifiLock() {
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    private void createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse the same pending intent on every repost;
        // tapping opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DOWNLOADS_NOTIFICATION_CHANNEL_ID);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_SERVICE);
        }

        builder.setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.downloading))
                .setContentIntent(pendingIntent)
                .setNumber(mTasks.size())
                .setSound(null);

        // Every new, finished or cancelled download calls this again with the same id. That
        // updates the existing notification rather than adding a second one.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent; with no work to resume
        // it asks not to be restarted again.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        final Book book = (Book) intent.getSerializableExtra(EXTRA_BOOK);
        if (book != null) {
            final int id = book.getId();
            final String action = intent.getAction();

            // The action toggles: no task for the book starts one, a running task is cancelled,
            // and a task already marked cancelled is left alone.
            if (ACTION_DOWNLOAD.equals(action)) {
                BookDownloadTask task = mTasks.get(id);
                if (task == null) {
                    startDownload(book);
                } else if (!task.isCancelled()) {
                    if (cancelDownload(task)) {
                        // The cancel left no downloads and stopped the service, so the system is
                        // told not to restart it. Every other path, including an intent with no
                        // EXTRA_BOOK or another action, returns START_STICKY.
                        return START_NOT_STICKY;
                    }
                }
            }
        }

        return START_STICKY;
    }

    private void startDownload(Book book) {
        BookDownloadTask task = new BookDownloadTask(this);
        final int book_id = book.getId();
        // The maps are filled before createNotification so the count includes this download, and
        // the foreground state and lock are in place before the task starts.
        mTasks.put(book_id, task);
        mBooks.put(book_id, book);
        createNotification();
        acquireWifiLock();

        BooksManager.getInstance(this).setState(book_id, Book.DOWNLOADING);
        // The thread pool executor lets several books download in parallel instead of queuing on
        // AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book);
    }

    /**
     * @param task task to cancel
     * @return true if no downloads remain and the service was stopped, otherwise false
     */
    private boolean cancelDownload(BookDownloadTask task) {
        // The task learns its book id only once it runs, so the id is taken from the map.
        int book_id = mTasks.keyAt(mTasks.indexOfValue(task));
        task.cancel(true);
        mTasks.remove(book_id);
        mBooks.remove(book_id);
        // A cancelled book is marked PAUSED, the same state a finished download with partial
        // progress gets.
        BooksManager.getInstance(this).setState(book_id, Book.PAUSED);
        // When no download is left, the lock, the notification and the service all go. Otherwise
        // the notification shows the new count.
        if (mTasks.size() == 0) {
            releaseWifiLock();
            stopForeground(true);
            stopSelf();
            return true;
        }
        createNotification();
        return false;
    }

    /**
     * LocalBroadcastManager delivers on the main thread, the same thread as onStartCommand, so the
     * two never touch the maps concurrently.
     */
    private final BroadcastReceiver mDownloadBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (DOWNLOAD_FINISHED.equals(action)) {
                // 0 is the default for a missing id; only positive ids are handled.
                int book_id = intent.getIntExtra(EXTRA_BOOK_ID, 0);
                if (book_id > 0) {
                    boolean status = intent.getBooleanExtra(EXTRA_DOWNLOAD_STATUS, false);
                    int progress = intent.getIntExtra(EXTRA_DOWNLOAD_PROGRESS, 0);
                    // Read before the removals below, which would otherwise drop the book.
                    final Book book = mBooks.get(book_id);
                    mTasks.remove(book_id);
                    mBooks.remove(book_id);

                    // The new state depends only on progress, not status: 100 or more gives
                    // DOWNLOADED and adds the book to the downloaded list, e.g. 37 gives PAUSED, 0
                    // gives REMOTE. Status is only forwarded.
                    if (progress >= 100) {
                        BooksManager.getInstance(DownloadManager.this).setState(book_id, Book.DOWNLOADED);
                        DownloadedBooksDataSource.getInstance().add(book, null);
                    } else {
                        BooksManager.getInstance(DownloadManager.this).setState(book_id, progress > 0 ? Book.PAUSED : Book.REMOTE);
                    }

                    // Per-book action, so a screen showing one book registers only for that book's
                    // results.
                    Intent bookIntent = new Intent(downloadFinishedIntentNameForBook(book_id));
                    bookIntent.putExtra(EXTRA_DOWNLOAD_STATUS, status);
                    bookIntent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
                    LocalBroadcastManager.getInstance(DownloadManager.this).sendBroadcast(bookIntent);

                    // Same teardown as cancelDownload: the last download ending stops the service,
                    // otherwise the notification count drops by one.
                    if (mTasks.size() == 0) {
                        releaseWifiLock();
                        stopForeground(true);
                        stopSelf();
                    } else {
                        createNotification();
                    }
                }
            } else if (PROGRESS_CHANGED.equals(action)) {
                int book_id = intent.getIntExtra(EXTRA_BOOK_ID, 0);
                if (book_id > 0) {
                    int progress = intent.getIntExtra(EXTRA_DOWNLOAD_PROGRESS, 0);
                    // Progress is stored and rebroadcast per book; the notification is not
                    // changed.
                    BooksManager.getInstance(DownloadManager.this).setDownloadProgress(book_id, progress);
                    Intent bookIntent = new Intent(downloadProgressIntentNameForBook(book_id));
                    bookIntent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
                    LocalBroadcastManager.getInstance(DownloadManager.this).sendBroadcast(bookIntent);
                }
            } else if (CANCEL_DOWNLOAD.equals(action)) {
                int book_id = intent.getIntExtra(EXTRA_BOOK_ID, 0);
                if (book_id > 0) {
                    BookDownloadTask task = mTasks.get(book_id);
                    // Ids with no running task are ignored.
                    if (task != null) {
                        cancelDownload(task);
                    }
                }
            }
        }
    };

    /**
     * Generate intent name for downloadFinished.
     *
     * @param book_id book_id
     * @return intent name
     */
    public static String downloadFinishedIntentNameForBook(int book_id) {
        // Book 7 gives "dlmgr.finished7"; receivers must match this exact string.
        return DownloadManager.DOWNLOAD_FINISHED + Integer.toString(book_id);
    }

    /**
     * Generate intent name for progress updates for book
     *
     * @param book_id book_id
     * @return intent name
     */
    public static String downloadProgressIntentNameForBook(int book_id) {
        // Book 7 gives "dlmgr.dlprgrsch7".
        return DownloadManager.PROGRESS_CHANGED + Integer.toString(book_id);
    }

}
