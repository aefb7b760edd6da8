/*
 * Binds a collection card to its upper-cased name, an optional HTML description and up to five
 * cover images. The five image views are looked up by the ids image_0 to image_4, and setup shows
 * one per book and hides the rest.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Collection;
import com.zenvivex.patephone.infrastructure.models.Image;
import com.zenvivex.patephone.infrastructure.utils.ImageHelper;
import com.squareup.picasso.Picasso;

public class CollectionViewHolder extends RecyclerView.ViewHolder {

    private final ImageView[] imageViews = new ImageView[5];
    private final TextView mTitleView;
    private final TextView mDescriptionView;

    public CollectionViewHolder(View itemView) {
        super(itemView);

        Context context = itemView.getContext();
        // The ids are resolved by name at runtime rather than through R, so the layout must define
        // image_0 through image_4.
        for (int i = 0; i < 5; i++) {
            String name = "image_" + i;
            imageViews[i] = itemView.findViewById(context.getResources()
                    .getIdentifier(name, "id", context.getPackageName()));
        }

        mTitleView = itemView.findViewById(R.id.collection_name);
        mDescriptionView = itemView.findViewById(R.id.collection_description);
    }

    public void setup(final Collection collection) {
        // Name and description must be non-null. The description is trimmed, so text made only of
        // whitespace counts as empty.
        mTitleView.setText(collection.getName().toUpperCase());

        String description = collection.getDescription().trim();
        if (description.length() > 0) {
            // The overload that takes FROM_HTML_MODE_LEGACY exists from API 24; older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mDescriptionView.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
            } else {
                mDescriptionView.setText(Html.fromHtml(description));
            }
            mDescriptionView.setVisibility(View.VISIBLE);
        } else {
            mDescriptionView.setText(null);
            mDescriptionView.setVisibility(View.GONE);
        }

        // With 3 books, views 0 to 2 are shown and views 3 and 4 are hidden; with 7 books only the
        // first 5 are used.
        int covers = collection.getBooks().size();
        for (int i = 0; i < 5; i++) {
            final ImageView image = imageViews[i];
            if (i < covers) {
                image.setVisibility(View.VISIBLE);
                // Any exception while fetching the book or posting is swallowed, which leaves the
                // view visible with whatever it showed before.
                try {
                    final Book book = collection.getBooks().get(i);
                    // The view itself is passed to ImageHelper, and post runs that choice later on
                    // the UI thread, after pending layout work.
                    image.post(() -> {
                        Image im = ImageHelper.getImage(book.getImages(), image);
                        if (im != null && im.getUrl() != null) {
                            Picasso.get()
                                    .load(im.getUrl())
                                    .placeholder(R.drawable.no_cover)
                                    .fit()
                                    .centerCrop()
                                    .into(image);
                        }
                    });
                } catch (Exception ignored) {
                }
            } else {
                image.setVisibility(View.GONE);
            }
        }
    }
}
