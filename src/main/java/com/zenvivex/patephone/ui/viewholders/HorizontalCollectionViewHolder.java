/*
 * Binds a horizontal collection item to its name and to an ImageStack fed with cover URLs from its
 * first books, and reports the bound collection on click.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.RecentCollectionsAdapter;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Collection;
import com.zenvivex.patephone.infrastructure.models.Image;
import com.zenvivex.patephone.infrastructure.utils.ImageHelper;
import com.zenvivex.patephone.ui.widgets.ImageStack;

import java.util.List;

public class HorizontalCollectionViewHolder extends RecyclerView.ViewHolder {
	private final ImageStack mImageView;
	private Collection mCollection;
	private final TextView mTextView;

	public HorizontalCollectionViewHolder(View itemView) {
		super(itemView);

		mImageView = itemView.findViewById(R.id.collection_image);
		mTextView = itemView.findViewById(R.id.collection_name);
	}

	public void setOnItemClickListener(final RecentCollectionsAdapter.OnItemClickListener listener) {
		itemView.setOnClickListener(view -> {
			// Reads mCollection at click time, so the listener gets the collection bound last.
			listener.onItemClick(mCollection);
		});
	}

	public void setup(Collection collection) {
		mCollection = collection;

		mTextView.setText(collection.getName());

		List<Book> books = mCollection.getBooks();
		if (books != null) {
			// The array is sized by the full book count. With 5 books and 3 covers taken, slots 3
			// and 4 stay null, as does any slot whose book yields no image.
			String[] urls = new String[books.size()];

			// taking 3 top books
			int num = Math.min(books.size(), 3);
			int imageWidth = (int) mImageView.getResources()
					.getDimension(R.dimen.horizontal_collection_item_width);
			for (int i = 0; i < num; i++) {
				Image image = ImageHelper.getImage(books.get(i).getImages(), imageWidth);
				if (image != null) {
					urls[i] = image.getUrl();
				}
			}

			mImageView.setImages(urls);
		} else {
			// Without a book list, the stack is given no URLs at all.
			mImageView.setImages();
		}
	}
}
