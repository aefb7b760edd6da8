/*
 * Keeps three integers per book (state, play progress and download progress) in storage.db and
 * mirrors them in memory. A single shared instance loads every row into three SparseIntArray maps
 * on open(). Getters read only those maps, opening first if they are still null. Each setter
 * writes its map at once and queues an update-or-insert of its one column on a single background
 * thread, so reads never wait on disk and writes land in call order.
 */
package com.zenvivex.patephone.infrastructure.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;
import android.util.SparseIntArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Store playing book's state
 *
 */
public class BooksManager extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "storage.db";

    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * _ID is the primary key, while bookid has no unique constraint; one row per book relies on
     * the update-then-insert pattern in the setters.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + BookContract.BookEntry.TABLE_NAME + " (" +
                    BookContract.BookEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    BookContract.BookEntry.COLUMN_NAME_ENTRY_ID + INTEGER_TYPE + COMMA_SEP +
                    BookContract.BookEntry.COLUMN_NAME_STATE + INTEGER_TYPE + COMMA_SEP +
                    BookContract.BookEntry.COLUMN_NAME_PLAY_PROGRESS + INTEGER_TYPE + COMMA_SEP +
                    BookContract.BookEntry.COLUMN_NAME_DOWNLOAD_PROGRESS + INTEGER_TYPE + " )";

    private SQLiteDatabase mDatabase;
    /**
     * Maps from bookId to the cached value. SparseIntArray.get returns 0 for an unknown id, so a
     * book never seen reads as state 0 and progress 0.
     */
    private SparseIntArray mStates;
    private SparseIntArray mPlayProgresses;
    private SparseIntArray mDownloadProgresses;
    /**
     * Runs the row writes one at a time, in the order they were asked for, so that an update and
     * its insert are never interleaved with another write of the same book.
     */
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BooksManager instance;

    /**
     * The first caller's context creates the helper; later calls ignore their argument.
     */
    public static BooksManager getInstance(Context context) {
        BooksManager localInstance = instance;
        if (localInstance == null) {
            synchronized (BooksManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BooksManager(context);
                }
            }
        }
        return localInstance;
    }

    private BooksManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces all three maps with fresh ones filled from every row. If two rows share a bookid,
     * the one the cursor returns last wins.
     */
    public void open() {
        mStates = new SparseIntArray();
        mPlayProgresses = new SparseIntArray();
        mDownloadProgresses = new SparseIntArray();

        mDatabase = getWritableDatabase();
        String[] projection = {
                BookContract.BookEntry._ID,
                BookContract.BookEntry.COLUMN_NAME_ENTRY_ID,
                BookContract.BookEntry.COLUMN_NAME_STATE,
                BookContract.BookEntry.COLUMN_NAME_PLAY_PROGRESS,
                BookContract.BookEntry.COLUMN_NAME_DOWNLOAD_PROGRESS
        };

        Cursor c = mDatabase.query(BookContract.BookEntry.TABLE_NAME, projection,
                null, null, null, null, null);
        // An empty table skips the loop and leaves the maps empty rather than calling moveToFirst
        // on no rows.
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                int bookId = c.getInt(c.getColumnIndex(BookContract.BookEntry.COLUMN_NAME_ENTRY_ID));
                int state = c.getInt(c.getColumnIndex(BookContract.BookEntry.COLUMN_NAME_STATE));
                int playProgress = c.getInt(c.getColumnIndex(BookContract.BookEntry.COLUMN_NAME_PLAY_PROGRESS));
                int downloadProgress = c.getInt(c.getColumnIndex(BookContract.BookEntry.COLUMN_NAME_DOWNLOAD_PROGRESS));
                mStates.put(bookId, state);
                mPlayProgresses.put(bookId, playProgress);
                mDownloadProgresses.put(bookId, downloadProgress);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Closes the handle but keeps the maps, so getters keep answering from memory.
     */
    public void close() {
        if (mDatabase != null) {
            mDatabase.close();
        }
    }

    public int getState(int bookId) {
        if (mStates == null) {
            open();
        }

        return mStates.get(bookId);
    }

    public void setState(final int bookId, final int state) {
        if (mStates == null) {
            open();
        }

        // The map is updated at once while the row is written on the writer thread. A getter
        // sees the new value before it is persisted.
        mStates.put(bookId, state);

        // The lambda reads mDatabase when it runs on the writer thread, not when it is queued.
        mWriter.execute(() -> {
            // Lowers the priority of the writer thread; the setting stays for every later task on
            // that thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            ContentValues values = new ContentValues();
            values.put(BookContract.BookEntry.COLUMN_NAME_STATE, state);
            // For digits-only text with no wildcard, LIKE matches the row whose bookid equals this
            // id.
            String whereClause = BookContract.BookEntry.COLUMN_NAME_ENTRY_ID + " LIKE ? ";
            String[] whereArgs = { String.valueOf(bookId) };
            int affected = mDatabase.update(
                    BookContract.BookEntry.TABLE_NAME,
                    values,
                    whereClause,
                    whereArgs);

            // No row exists yet for this book, so the insert creates one with the other two
            // columns at 0. Because the writer is single-threaded, a later setter for the same
            // book finds this row and only updates it.
            if (affected == 0) {
                values.put(BookContract.BookEntry.COLUMN_NAME_ENTRY_ID, bookId);
                values.put(BookContract.BookEntry.COLUMN_NAME_PLAY_PROGRESS, 0);
                values.put(BookContract.BookEntry.COLUMN_NAME_DOWNLOAD_PROGRESS, 0);
                mDatabase.insert(
                        BookContract.BookEntry.TABLE_NAME,
                        BookContract.BookEntry.COLUMN_NAME_NULLABLE,
                        values);
            }
        });
    }

    public void setPlayProgress(final int bookId, final int progress) {
        if (mPlayProgresses == null) {
            open();
        }

        // The cached value is visible at once. The database write below happens later on the
        // writer thread.
        mPlayProgresses.put(bookId, progress);

        mWriter.execute(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            ContentValues values = new ContentValues();
            values.put(BookContract.BookEntry.COLUMN_NAME_PLAY_PROGRESS, progress);
            String whereClause = BookContract.BookEntry.COLUMN_NAME_ENTRY_ID + " LIKE ? ";
            String[] whereArgs = { String.valueOf(bookId) };
            int affected = mDatabase.update(
                    BookContract.BookEntry.TABLE_NAME,
                    values,
                    whereClause,
                    whereArgs);

            // Same fallback as in setState, here starting state and download progress at 0.
            if (affected == 0) {
                values.put(BookContract.BookEntry.COLUMN_NAME_ENTRY_ID, bookId);
                values.put(BookContract.BookEntry.COLUMN_NAME_STATE, 0);
                values.put(BookContract.BookEntry.COLUMN_NAME_DOWNLOAD_PROGRESS, 0);
                mDatabase.insert(
                        BookContract.BookEntry.TABLE_NAME,
                        BookContract.BookEntry.COLUMN_NAME_NULLABLE,
                        values);
            }
        });

    }

    /**
     * Answers from the map loaded at open plus later sets; the database is not read again.
     */
    public int getPlayProgress(int bookId) {
        if (mPlayProgresses == null) {
            open();
        }
        return mPlayProgresses.get(bookId);
    }

    public void setDownloadProgress(final int bookId, final int progress) {
        if (mDownloadProgresses == null) {
            open();
        }

        // Same pattern as setPlayProgress: the cache is set first, then an upsert of the download
        // column is queued.
        mDownloadProgresses.put(bookId, progress);

        mWriter.execute(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            ContentValues values = new ContentValues();
            values.put(BookContract.BookEntry.COLUMN_NAME_DOWNLOAD_PROGRESS, progress);
            String whereClause = BookContract.BookEntry.COLUMN_NAME_ENTRY_ID + " LIKE ? ";
            String[] whereArgs = { String.valueOf(bookId) };
            int affected = mDatabase.update(
                    BookContract.BookEntry.TABLE_NAME,
                    values,
                    whereClause,
                    whereArgs);

            if (affected == 0) {
                values.put(BookContract.BookEntry.COLUMN_NAME_ENTRY_ID, bookId);
                values.put(BookContract.BookEntry.COLUMN_NAME_STATE, 0);
                values.put(BookContract.BookEntry.COLUMN_NAME_PLAY_PROGRESS, 0);
                mDatabase.insert(
                        BookContract.BookEntry.TABLE_NAME,
                        BookContract.BookEntry.COLUMN_NAME_NULLABLE,
                        values);
            }
        });
    }

    public int getDownloadProgress(int bookId) {
        if (mDownloadProgresses == null) {
            open();
        }
        return mDownloadProgresses.get(bookId);
    }

}
