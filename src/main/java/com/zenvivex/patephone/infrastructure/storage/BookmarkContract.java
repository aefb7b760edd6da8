/*
 * Names the bookmarks table and its columns: owning book id, remote id, title and timestamp, plus
 * the _ID from BaseColumns. The table, book id, title and timestamp names are public, while the
 * nullable and remote-id names stay package-private.
 */
package com.zenvivex.patephone.infrastructure.storage;

import android.provider.BaseColumns;

/**
 * Store the book's bookmarks
 *
 */
public final class BookmarkContract {

    /**
     * Store the book's bookmarks
     */
    public static abstract class BookmarkEntry implements BaseColumns {
        public static final String TABLE_NAME = "bookmarks";
        public static final String COLUMN_NAME_ENTRY_ID = "bookid";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_TITLE = "title";
        static final String COLUMN_NAME_NULLABLE = "nullable";
        static final String COLUMN_NAME_REMOTE_ID = "remoteId";
    }
}
