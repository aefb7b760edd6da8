/*
 * Binds a genre row to its name and its book count.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Genre;

public class GenreViewHolder extends RecyclerView.ViewHolder {

    private final TextView mTitleLabel;
    private final TextView mCountLabel;

    public GenreViewHolder(View itemView) {
        super(itemView);

        mTitleLabel = itemView.findViewById(R.id.label_title);
        mCountLabel = itemView.findViewById(R.id.label_count);
    }

    public void setup(Genre genre) {
        mTitleLabel.setText(genre.getName());
        // String.valueOf is needed because an int passed to setText would be read as a string
        // resource id.
        mCountLabel.setText(String.valueOf(genre.getBooksNumber()));
    }
}
