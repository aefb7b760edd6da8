/*
 * Callback that receives the genre whose item was clicked.
 */
package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.infrastructure.models.Genre;

public interface OnGenreClickListener {
    void onItemClick(Genre genre);
}
