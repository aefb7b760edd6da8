package com.zenvivex.patephone.infrastructure.mybooks;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.storage.BooksManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Downloaded books, kept in memory and written to local.json on a single background thread.
 */
public class DownloadedBooksDataSource extends MyBooksDataSource {
    private static volatile DownloadedBooksDataSource instance;
    /**
     * One thread runs the saves one at a time in submission order, so the most recent save is
     * written last.
     */
    private final ExecutorService mPoolExecutor = Executors.newSingleThreadExecutor();

    public static DownloadedBooksDataSource getInstance() {
        if (instance == null) {
            synchronized (DownloadedBooksDataSource.class) {
                if (instance == null) {
                    instance = new DownloadedBooksDataSource();
                }
            }
        }
        return instance;
    }

    /**
     * Starts from local.json, so a download that finishes before the list is first shown does not
     * overwrite the earlier ones.
     */
    private DownloadedBooksDataSource() {
        mBooks.addAll(MyBooksHelper.getInstance().loadDownloadedBooks(PatephoneApplication.getAppContext()));
    }

    @Override
    public void add(Book book, @Nullable BooksLoadedListener listener) {
        // Moving an existing book to the front keeps each book listed once, newest first. The
        // listener is never called here.
        if (mBooks.contains(book)) {
            mBooks.remove(book);
        }
        mBooks.add(0, book);
        saveBooks();
    }

    @Override
    public void remove(Book book, @Nullable BooksLoadedListener listener) {
        // Without a current activity nothing is removed, neither from the list nor from storage.
        AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
        if (activity == null) return;
        int bookId = book.getId();
        mBooks.remove(book);
        // The cancel broadcast goes out before the book's contents are deleted and its state is
        // reset to Book.REMOTE.
        Intent intent = new Intent(DownloadManager.CANCEL_DOWNLOAD);
        intent.putExtra(DownloadManager.EXTRA_BOOK_ID, bookId);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        book.removeContents(activity);
        BooksManager.getInstance(activity).setState(bookId, Book.REMOTE);
        saveBooks();
    }

    @Override
    public void update(@Nullable BooksLoadedListener listener) {
        AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
        if (activity != null) {
            List<Book> downloadedBooks = MyBooksHelper.getInstance().loadDownloadedBooks(activity);
            if (downloadedBooks != null) {
                mBooks.clear();
                mBooks.addAll(downloadedBooks);
            }
        }
        if (listener != null) {
            listener.onBooksLoaded();
        }
    }

    /**
     * Uses the application context, so downloads finishing in the background are saved too. A
     * rejected task is dropped, so the file can lag behind the list.
     */
    private void saveBooks() {
        Runnable runnable = new SaveBooksCacheRunnable(mBooks, MyBooksHelper.LOCAL_FILE_NAME,
                PatephoneApplication.getAppContext());
        try {
            mPoolExecutor.execute(runnable);
        } catch (RejectedExecutionException ignored) {
        }
    }
}
