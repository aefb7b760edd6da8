/*
 * Binds a genre tile to its name and to the cover of its primary book, and forwards clicks to an
 * optional listener that is set after construction.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.infrastructure.models.Image;
import com.zenvivex.patephone.infrastructure.utils.ImageHelper;
import com.zenvivex.patephone.shared.OnGenreClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GenreRichViewHolder extends RecyclerView.ViewHolder {

    /**
     * Stays null until setOnGenreClickListener is called, and clicks before then are ignored.
     */
    private OnGenreClickListener mOnGenreClickListener = null;
    private final TextView mTitleLabel;
    private final ImageView mImageView;

    private Genre mGenre;

    public GenreRichViewHolder(View itemView) {
        super(itemView);

        mTitleLabel = itemView.findViewById(R.id.label_title);
        mImageView = itemView.findViewById(R.id.image_view);

        // Reads mGenre at click time, so the listener gets the genre bound last.
        itemView.setOnClickListener(view -> {
            if (mOnGenreClickListener != null) {
                mOnGenreClickListener.onItemClick(mGenre);
            }
        });
    }

    public void setup(Genre genre) {
        mGenre = genre;

        mTitleLabel.setText(genre.getName());

        // Without a primary book, or without images, nothing is loaded and the image view is
        // emptied, so a reused tile shows no other genre's cover.
        Picasso.get().cancelRequest(mImageView);
        mImageView.setImageDrawable(null);
        Book book = genre.getPrimaryBook();
        if (book != null) {
            List<Image> images = book.getImages();
            if (images != null && images.size() > 0) {
                // Passes -1 as the size to ImageHelper.getImage, unlike the book rows, which pass
                // a dimension. No placeholder is set, so the tile stays empty while the image
                // loads.
                Image image = ImageHelper.getImage(images, -1);
                if (image != null) {
                    Picasso.get()
                            .load(image.getUrl())
                            .fit()
                            .centerCrop()
                            .into(mImageView);
                }
            }
        }
    }

    public void setOnGenreClickListener(OnGenreClickListener listener) {
        mOnGenreClickListener = listener;
    }
}
