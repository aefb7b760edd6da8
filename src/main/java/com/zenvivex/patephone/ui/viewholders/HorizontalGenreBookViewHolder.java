/*
 * Binds a book card in a horizontal genre list: author names and title go through the line-spacing
 * helper, and the cover is loaded with Picasso. The book is stored as the item view's tag for
 * whoever handles its clicks.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Image;
import com.zenvivex.patephone.infrastructure.utils.ImageHelper;
import com.zenvivex.patephone.infrastructure.utils.TextUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HorizontalGenreBookViewHolder extends RecyclerView.ViewHolder {

    private final ImageView mBookImage;
    private final TextView mAuthorName;
    private final TextView mBookTitle;

    public HorizontalGenreBookViewHolder(View itemView) {
        super(itemView);

        mBookImage = itemView.findViewById(R.id.book_image);
        mAuthorName = itemView.findViewById(R.id.author_name_label);
        mBookTitle = itemView.findViewById(R.id.book_title);
    }

    public void setup(Book book) {
        // The tag is the only link from this view to its book, since the holder keeps no field for
        // it.
        itemView.setTag(book);

        // The reused view is cleared to transparent first, so a book without a usable image shows
        // no earlier cover.
        mBookImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextUtils.setLineSpacingWithSDKCheck(mAuthorName, book.getAuthorsAsString(mBookImage.getContext()));
        TextUtils.setLineSpacingWithSDKCheck(mBookTitle, book.getTitle());

        List<Image> images = book.getImages();
        if (images != null && images.size() > 0) {
            // The size from image_book_size chooses the image, and no_cover shows while it loads.
            int imageMinSize = (int) mBookImage.getResources().getDimension(R.dimen.image_book_size);
            Image image = ImageHelper.getImage(images, imageMinSize);
            if (image != null) {
                Picasso.get()
                        .load(image.getUrl())
                        .placeholder(R.drawable.no_cover)
                        .fit()
                        .centerCrop()
                        .into(mBookImage);
            }
        }
    }
}
