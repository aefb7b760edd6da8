/*
 * Binds a book row to its author names, title and a cover loaded through Picasso, and forwards the
 * row's click and long-click to an OnItemClickListener. MyBookViewHolder extends this class and
 * reads mBook after setup.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Image;
import com.zenvivex.patephone.infrastructure.utils.ImageHelper;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookViewHolder extends RecyclerView.ViewHolder {

    /**
     * Package-private so the subclass can check the bound book after super.setup.
     */
    Book mBook;

    private final View mItemView;
    private final ImageView mImageView;
    private final TextView mAuthorView;
    private final TextView mTitleView;

    public BookViewHolder(View itemView) {
        super(itemView);

        this.mItemView = itemView;

        mImageView = itemView.findViewById(R.id.book_image);
        mAuthorView = itemView.findViewById(R.id.author);
        mTitleView = itemView.findViewById(R.id.book_title);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Reads mBook at click time, so the listener gets the book bound last, or null.
        mItemView.setOnClickListener(view -> {
            listener.onItemClick(mBook);
        });

        mItemView.setOnLongClickListener(view -> {
            listener.onItemLongClick(mBook);
            return true;
        });
    }

    public void setup(Book book) {
        mBook = book;
        // A null book leaves the previous texts and image in place.
        if (mBook == null) {
            return;
        }

        mAuthorView.setText(mBook.getAuthorsAsString(mTitleView.getContext()));
        mTitleView.setText(mBook.getTitle());

        List<Image> images = mBook.getImages();
        // With no images, or no image chosen, the cover view shows the placeholder, not the cover
        // of the book this row showed before.
        Picasso.get().cancelRequest(mImageView);
        mImageView.setImageResource(R.drawable.no_cover);
        if (images != null && images.size() > 0) {
            // The pixel size from the image_book_size dimension goes to ImageHelper.getImage to
            // choose one of the book's images; a null result keeps the no_cover drawable.
            int imageMinSize = (int) mImageView.getContext().getResources()
                    .getDimension(R.dimen.image_book_size);
            Image image = ImageHelper.getImage(images, imageMinSize);
            if (image != null) {
                Picasso.get()
                        .load(image.getUrl())
                        .placeholder(R.drawable.no_cover)
                        .fit()
                        .centerCrop()
                        .into(mImageView);
            }
        }
    }
}
