/*
 * Callback for a click or a long click on an author.
 */
package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.infrastructure.models.Author;

public interface OnAuthorClickListener {
    void onAuthorLongClick(Author author);

    void onAuthorClick(Author author);
}
