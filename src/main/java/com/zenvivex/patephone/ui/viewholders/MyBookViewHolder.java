/*
 * Extends the book row for the user's own books with a tinted bar showing how much of the book has
 * been played.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.storage.BooksManager;

/**
 * ViewHolder for a book in 'My books' list
 */

public class MyBookViewHolder extends BookViewHolder {
    private final ProgressBar mProgress;

    public MyBookViewHolder(View itemView) {
        super(itemView);

        mProgress = itemView.findViewById(R.id.progress);

        // getColor with a theme argument exists from API 23, and older versions use the
        // single-argument form; both tint the bar with text_6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mProgress.getProgressDrawable().setColorFilter(
                    itemView.getContext().getResources().getColor(R.color.text_6, null), PorterDuff.Mode.SRC_IN);
        } else {
            mProgress.getProgressDrawable().setColorFilter(
                    itemView.getContext().getResources().getColor(R.color.text_6), PorterDuff.Mode.SRC_IN);
        }

        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void setup(Book book) {
        super.setup(book);

        // A null book keeps the bar's previous values.
        if (mBook == null) {
            return;
        }

        mProgress.setMax(mBook.getDuration());
        // The play position is looked up by book id and measured against the duration set as max,
        // so a progress of 300 out of 600 fills half the bar.
        mProgress.setProgress(BooksManager.getInstance(mProgress.getContext())
                .getPlayProgress(mBook.getId()));
    }
}
