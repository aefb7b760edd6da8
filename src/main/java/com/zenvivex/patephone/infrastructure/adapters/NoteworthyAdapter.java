/*
 * Builds one vertical list: row 0 is a banner pager, row 1 is a horizontal strip of recent
 * collections under the editor's choice title, then the editor's choice books, then an optional
 * progress row. The constructor starts two loaders, one handled by the nested collections adapter
 * and one by this adapter. Binding the progress row asks the callback for more, and the next
 * editor's choice loader requests the page after mCurrentPage. Each editor's choice delivery then
 * fetches banners over the API and ends with onEndRefreshing.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.loaders.EditorChoicesLoader;
import com.zenvivex.patephone.infrastructure.models.Banner;
import com.zenvivex.patephone.infrastructure.models.BannersResponse;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Collection;
import com.zenvivex.patephone.infrastructure.models.EditorsChoiceResponse;
import com.zenvivex.patephone.infrastructure.models.Paging;
import com.zenvivex.patephone.infrastructure.utils.PrefUtils;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.decorations.SpaceItemDecoration;
import com.zenvivex.patephone.ui.noteworthy.NoteworthyFragment;
import com.zenvivex.patephone.ui.viewholders.BannersViewHolder;
import com.zenvivex.patephone.ui.viewholders.BookViewHolder;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NoteworthyAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements LoaderManager.LoaderCallbacks<EditorsChoiceResponse> {

	/**
	 * View types come only from the position in getItemViewType, not from the data held.
	 */
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_PROGRESS = 1;
	public static final int TYPE_BANNERS = 2;
	public static final int TYPE_COLLECTIONS = 3;

	private final List<Book> mItems;
	private final AppCompatActivity mActivity;
	private final LayoutInflater mInflater;

	private final RecentCollectionsAdapter mCollectionsAdapter;
	private final List<Banner> mBanners;
	private final AdapterCallback mCallback;
	/**
	 * -1 means no page is recorded; onCreateLoader asks for mCurrentPage + 1, so the first request
	 * is page 0.
	 */
	private int mCurrentPage = -1;
	/**
	 * While true, getItemCount leaves out the trailing progress row, so onLoadMore is not
	 * triggered by binding.
	 */
	private boolean mLoadMoreDisabled = false;
	private String mTitle;

	public NoteworthyAdapter(AppCompatActivity activity,
			LoaderManager loaderManager,
			@NonNull AdapterCallback callback) {

		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mItems = new ArrayList<>();
		mCallback = callback;
		// The saved title gives the collections row a label before the first response arrives.
		mTitle = PrefUtils.getEditorsChoiceTitle(mActivity);
		mBanners = new ArrayList<>();

		mCollectionsAdapter = new RecentCollectionsAdapter(mActivity);
		// Collection clicks go straight to the callback; the collections adapter passes null for
		// its "view all" entry.
		mCollectionsAdapter.setOnItemClickListener(mCallback::onCollectionClick);

		loaderManager.initLoader(NoteworthyFragment.LOADER_RECENT_COLLECTIONS, null, mCollectionsAdapter);
		loaderManager.initLoader(NoteworthyFragment.LOADER_EDITOR_CHOICES, null, this);
	}

	private Book getItem(int position) {
		if (getItemViewType(position) == TYPE_ITEM) {
			// The first two rows are banners and collections, so position 2 maps to the first
			// book.
			return mItems.get(position - 2);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (getItemViewType(position) == TYPE_ITEM) {
			return mItems.get(position - 2).getId();
		} else {
			return RecyclerView.NO_ID;
		}
	}

	@Override
	public int getItemCount() {
		// For example, 10 books give 13 rows with the progress row at position 12, or 12 rows once
		// loading more is disabled.
		return mLoadMoreDisabled
				? mItems.size() + 2
				: mItems.size() + 3;
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == TYPE_PROGRESS) {
			View view = mInflater.inflate(R.layout.item_progress, parent, false);

			// The progress row binds no data; the anonymous subclass exists because
			// RecyclerView.ViewHolder is abstract.
			return new RecyclerView.ViewHolder(view) {
			};
		} else if (viewType == TYPE_COLLECTIONS) {
			View view = mInflater.inflate(R.layout.layout_collections, parent, false);

			return new CollectionsViewHolder(view);
		} else if (viewType == TYPE_BANNERS) {
			View view = mInflater.inflate(R.layout.layout_banners_pager, parent, false);

			return new BannersViewHolder(view);
		} else {
			View view = mInflater.inflate(R.layout.item_book, parent, false);

			return new BookViewHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		switch (holder.getItemViewType()) {
			case TYPE_ITEM:
				final BookViewHolder bookHolder = (BookViewHolder) holder;
				bookHolder.setup(getItem(position));
				bookHolder.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(Book book) {
						Utils.routeTo("book/" + book.getId(), mActivity, book.getTitle());
					}

					@Override
					public void onItemLongClick(Book book) {
						// no-op
					}
				});
				break;
			case TYPE_PROGRESS:
				// Binding this row means it has scrolled into view, which asks the callback to
				// load the next page; every rebind asks again.
				mCallback.onLoadMore();
				break;
			case TYPE_BANNERS:
				BannersViewHolder bannersHolder = (BannersViewHolder) holder;
				bannersHolder.setBannersList(mBanners);
				break;
			case TYPE_COLLECTIONS:
				CollectionsViewHolder collectionsHolder = (CollectionsViewHolder) holder;
				// The label shows the title from the latest successful response, or the saved one
				// before that.
				collectionsHolder.editorsChoiceLabel.setText(getTitle());
				collectionsHolder.recyclerView.setAdapter(mCollectionsAdapter);
				break;
		}
	}

	@Override
	@NonNull
	public Loader<EditorsChoiceResponse> onCreateLoader(int id, Bundle args) {
		return new EditorChoicesLoader(mActivity, mCurrentPage + 1);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<EditorsChoiceResponse> loader,
			EditorsChoiceResponse data) {

		if (data != null) {
			if (data.isSuccess()) {
				mTitle = data.getTitle();
				PrefUtils.setEditorsChoiceTitle(mTitle, mActivity);

				List<Book> books = data.getBooks();
				if (books != null && books.size() > 0) {
					// A delivery whose page equals the recorded one is not appended, so a
					// redelivered page does not duplicate its books.
					if (data.getPaging().getPage() != mCurrentPage) {
						mItems.addAll(books);
					}
				}

				// Paging is recorded even when the page holds no books, and it decides whether the
				// progress row stays.
				setupPaging(data.getPaging());
				notifyDataSetChanged();
			} else {
				mCallback.onError(data.getError());
				// After a failed response the progress row is removed; only a later successful
				// response, through setupPaging, can bring it back.
				mLoadMoreDisabled = true;
				notifyDataSetChanged();
			}
		} else {
			mCallback.onError(null);
			mLoadMoreDisabled = true;
			notifyDataSetChanged();
		}

		// Banners are fetched after every delivery, whether it succeeded, failed or was null.
		loadBanners();
	}

	@Override
	public void onLoaderReset(@NonNull Loader<EditorsChoiceResponse> loader) {
		// no-op
	}

	private void loadBanners() {
		ApiManager.getInstance().getService().getBanners(new Callback<BannersResponse>() {

			@Override public void success(BannersResponse response, Response httpResponse) {
				if (response.isSuccess() && response.getBanners() != null) {
					mBanners.clear();
					notifyDataSetChanged();

					mBanners.addAll(response.getBanners());
					notifyDataSetChanged();
				}

				// Refreshing ends only when the banner request completes, on success or on a
				// response that is not successful.
				mCallback.onEndRefreshing();
			}

			@Override
			public void failure(RetrofitError error) {
				// On failure the previous banners stay in place and the list is redrawn.
				notifyDataSetChanged();
				mCallback.onEndRefreshing();
			}
		});
	}

	private void setupPaging(Paging paging) {
		int totalItems = paging.getCountAll();

		// Paging continues while fewer books are held than the server total. For example, 40 of
		// 55 keeps the progress row and the next loader asks for page + 1. The page is recorded
		// either way, so a redelivered last page is not appended again.
		mCurrentPage = paging.getPage();
		if (mItems.size() < totalItems) {
			mLoadMoreDisabled = false;
		} else {
			mLoadMoreDisabled = true;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Positions 0 and 1 are always the banners and collections rows; position 2 + n is book n
		// while n is below the book count, and anything past that is the progress row.
		if (position == 0) {
			return TYPE_BANNERS;
		}

		if (position == 1) {
			return TYPE_COLLECTIONS;
		}

		if (position - 2 < mItems.size()) {
			return TYPE_ITEM;
		} else {
			return TYPE_PROGRESS;
		}
	}

	/**
	 * Returns to page -1 with no progress row; restarting LOADER_EDITOR_CHOICES afterwards
	 * loads page 0 again.
	 */
	public void reset() {
		mCurrentPage = -1;
		mItems.clear();
		mLoadMoreDisabled = true;
		notifyDataSetChanged();
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * restartLoader drops the old loaders and creates new ones, so the page requested follows
	 * mCurrentPage at that moment; calling reset first requests page 0.
	 */
	public void restartLoaders(LoaderManager loaderManager) {
		loaderManager.restartLoader(NoteworthyFragment.LOADER_RECENT_COLLECTIONS, null, mCollectionsAdapter);
		loaderManager.restartLoader(NoteworthyFragment.LOADER_EDITOR_CHOICES, null, this);
	}

	/**
	 * The holder for the collections row gets its horizontal layout manager and spacing once at
	 * creation; the shared collections adapter is attached at bind time.
	 */
	private static final class CollectionsViewHolder extends RecyclerView.ViewHolder {

		private final CustomFontTextView editorsChoiceLabel;
		private final RecyclerView recyclerView;

		CollectionsViewHolder(View view) {
			super(view);
			editorsChoiceLabel = view.findViewById(R.id.editors_choice_label);
			recyclerView = view.findViewById(R.id.recent_collections);
			recyclerView.setLayoutManager(
					new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
			recyclerView.addItemDecoration(new SpaceItemDecoration(view.getContext()));
		}
	}

	/**
	 * onLoadMore comes from binding the progress row, onEndRefreshing after the banner request,
	 * onError with the server error or null when no response came, and onCollectionClick with null
	 * for "view all".
	 */
	public interface AdapterCallback {

		void onLoadMore();

		void onEndRefreshing();

		void onError(String error);

		void onCollectionClick(Collection collection);
	}
}
