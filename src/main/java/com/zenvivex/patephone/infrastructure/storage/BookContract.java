/*
 * Names the books table and its columns, which hold each book's state, play progress and download
 * progress. Rows are keyed by a bookid column beside the _ID that BaseColumns supplies, and
 * BooksManager builds its schema from these names.
 */
package com.zenvivex.patephone.infrastructure.storage;

import android.provider.BaseColumns;

/**
 * Store the book's state
 *
 */
final class BookContract {

    /**
     * Store the book's state
     */
    static abstract class BookEntry implements BaseColumns {
        static final String TABLE_NAME = "books";
        static final String COLUMN_NAME_ENTRY_ID = "bookid";
        static final String COLUMN_NAME_NULLABLE = "nullable";
        static final String COLUMN_NAME_STATE = "state";
        static final String COLUMN_NAME_PLAY_PROGRESS = "play_progress";
        static final String COLUMN_NAME_DOWNLOAD_PROGRESS = "down_progress";
    }
}
