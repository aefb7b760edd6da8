/*
 * Callback for a click or a long click on a book.
 */
package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.infrastructure.models.Book;

public interface OnItemClickListener {
    void onItemLongClick(Book book);

    void onItemClick(Book book);
}
