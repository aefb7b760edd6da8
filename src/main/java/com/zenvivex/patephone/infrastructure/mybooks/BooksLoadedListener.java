/*
 * Callback the book data sources invoke after their book list finishes loading or changing.
 */
package com.zenvivex.patephone.infrastructure.mybooks;

public interface BooksLoadedListener {
    void onBooksLoaded();
}
