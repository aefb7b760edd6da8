/*
 * Lists recommendations for one book below a header row that wraps a description view passed in by
 * the caller. Books come from a RecommendationsLoader for the given book id. mLoaderFinished is
 * cleared when a loader is created and set when it delivers; until then the list shows the header
 * and a progress row.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loaders.RecommendationsLoader;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.viewholders.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RecommendationsForBookAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements LoaderManager.LoaderCallbacks<BooksResponse> {

	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_PROGRESS = 2;

	private final List<Book> mItems;
	private final int mBookId;
	private final AppCompatActivity mActivity;
	private final LayoutInflater mInflater;
	private final AdapterCallback mCallback;
	private final View mBookDescriptionView;
	private boolean mLoaderFinished;

	public RecommendationsForBookAdapter(AppCompatActivity activity, int bookId,
			@NonNull AdapterCallback callback, View bookDescriptionView) {

		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mItems = new ArrayList<>();
		mBookId = bookId;
		mCallback = callback;
		mBookDescriptionView = bookDescriptionView;
	}

	/**
	 * The number of books held, not counting the header row.
	 */
	public int getNumberOfItems() {
		return mItems.size();
	}

	@Override
	public int getItemCount() {
		// While loading there are two rows, header and progress; after a delivery of 6 books there
		// are 7, and with no books only the header.
		return mLoaderFinished ? mItems.size() + 1 : 2;
	}

	private void addItems(List<Book> items) {
		if (items != null && items.size() > 0) {
			mItems.addAll(items);
			notifyDataSetChanged();
		}
	}

	@Override
	@NonNull
	public Loader<BooksResponse> onCreateLoader(int id, Bundle args) {
		// Creating a loader brings the progress row back until onLoadFinished sets the flag again.
		mLoaderFinished = false;
		notifyDataSetChanged();

		return new RecommendationsLoader(mActivity, mBookId);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<BooksResponse> loader, BooksResponse data) {
		mLoaderFinished = true;

		if (data != null && data.isSuccess()) {
			// A result delivered again replaces the books held rather than adding to them.
			mItems.clear();
			addItems(data.getBooks());
			mCallback.onLoadFinished();
		} else {
			// A null response is reported with a null error message.
			mCallback.onError(data != null ? data.getError() : null);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<BooksResponse> loader) {
		// no-op
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == TYPE_ITEM) {
			View view = mInflater.inflate(R.layout.item_book, parent, false);

			BookViewHolder holder = new BookViewHolder(view);
			holder.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(Book book) {
					Utils.routeTo("book/" + book.getId(), mActivity, book.getTitle());
				}

				@Override
				public void onItemLongClick(Book book) {
					// no-op
				}
			});

			return holder;
		} else if (viewType == TYPE_HEADER) {
			// The header holder wraps the supplied view directly instead of inflating a layout.
			return new RecyclerView.ViewHolder(mBookDescriptionView) { };
		} else {
			View view = mInflater.inflate(R.layout.item_progress, parent, false);

			return new RecyclerView.ViewHolder(view) {
			};
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder.getItemViewType() == TYPE_ITEM) {
			((BookViewHolder) holder).setup(mItems.get(position - 1));
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEADER;
		} else if (mItems.size() == 0 && position == 1 && !mLoaderFinished) {
			return TYPE_PROGRESS;
		} else {
			return TYPE_ITEM;
		}
	}

	public interface AdapterCallback {

		void onLoadFinished();

		void onError(String error);
	}
}
