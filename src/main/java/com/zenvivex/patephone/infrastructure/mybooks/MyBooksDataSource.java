/*
 * Holds the shared book list that the downloaded, remote and viewed data sources fill and change,
 * plus the playlist names they send to the server. getBooks hands out that live list, so callers
 * see later changes to it.
 */
package com.zenvivex.patephone.infrastructure.mybooks;

import android.support.annotation.Nullable;

import com.zenvivex.patephone.infrastructure.models.Book;

import java.util.ArrayList;
import java.util.List;

public class MyBooksDataSource {

    static final String HISTORY_PLAYLIST = "history";
    @SuppressWarnings("unused")
    static final String FAVORITES_PLAYLIST = "favorites";
    static final String LISTENED_PLAYLIST = "listened";
    List<Book> mBooks;

    MyBooksDataSource() {
        mBooks = new ArrayList<>();
    }

    /**
     * Each subclass shown overrides update, add and remove; these base versions only throw.
     */
    public void update(@Nullable BooksLoadedListener listener) {
        throw new RuntimeException("Stub");
    }

    public void add(Book book, @Nullable BooksLoadedListener listener) {
        throw new RuntimeException("Stub");
    }

    public void remove(Book book, @Nullable BooksLoadedListener listener) {
        throw new RuntimeException("Stub");
    }

    public List<Book> getBooks() {
        return mBooks;
    }
}
