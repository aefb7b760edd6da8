/*
 * Opens bookmarks.db, creates the bookmarks table from BookmarkContract's names on first use, and
 * appends one row per addBookmark call.
 */
package com.zenvivex.patephone.infrastructure.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Store books' bookmarks
 *
 */
public class BookmarksHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "bookmarks.db";

    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * _id is the row key, so a book may have any number of bookmarks. timestamp is declared TEXT,
     * so SQLite stores the int passed by addBookmark as text.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + BookmarkContract.BookmarkEntry.TABLE_NAME + " (" +
                    BookmarkContract.BookmarkEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    BookmarkContract.BookmarkEntry.COLUMN_NAME_ENTRY_ID + INTEGER_TYPE + COMMA_SEP +
                    BookmarkContract.BookmarkEntry.COLUMN_NAME_REMOTE_ID + INTEGER_TYPE + COMMA_SEP +
                    BookmarkContract.BookmarkEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    BookmarkContract.BookmarkEntry.COLUMN_NAME_TIMESTAMP + TEXT_TYPE + " )";

    public BookmarksHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Both migration hooks are empty, so a version bump alone would leave the existing table as it
     * is.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens, inserts and closes the database on every call, so no handle is kept between
     * bookmarks; the new row id comes from SQLite.
     */
    public void addBookmark(String label, int timestamp, int bookId) {
        ContentValues values = new ContentValues();
        values.put(BookmarkContract.BookmarkEntry.COLUMN_NAME_ENTRY_ID, bookId);
        values.put(BookmarkContract.BookmarkEntry.COLUMN_NAME_TIMESTAMP, timestamp);
        values.put(BookmarkContract.BookmarkEntry.COLUMN_NAME_TITLE, label);
        // 0 as the default remoteId
        values.put(BookmarkContract.BookmarkEntry.COLUMN_NAME_REMOTE_ID, 0);

        SQLiteDatabase db = this.getWritableDatabase();
        // insert consults the nullable name only when values is empty, which never happens here
        // since four columns are always set.
        db.insert(BookmarkContract.BookmarkEntry.TABLE_NAME, BookmarkContract.BookmarkEntry.COLUMN_NAME_NULLABLE, values);
        db.close();
    }
}
