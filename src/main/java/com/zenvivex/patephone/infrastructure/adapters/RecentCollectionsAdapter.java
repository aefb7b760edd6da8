/*
 * Feeds the horizontal strip of recent collections from a loader. A non-empty result replaces the
 * items and adds a local "view all" entry with the sentinel id at the end. Clicks on that entry
 * reach the listener as null, other clicks pass the collection, so the listener must be set before
 * any row is clicked.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loaders.RecentCollectionsLoader;
import com.zenvivex.patephone.infrastructure.models.Collection;
import com.zenvivex.patephone.infrastructure.models.CollectionsResponse;
import com.zenvivex.patephone.ui.viewholders.HorizontalCollectionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RecentCollectionsAdapter extends RecyclerView.Adapter<HorizontalCollectionViewHolder>
		implements LoaderManager.LoaderCallbacks<CollectionsResponse> {

	/**
	 * Any collection carrying this id is treated as the "view all" entry when clicked.
	 */
	private static final int VIEW_ALL_ID = -1;
	private final List<Collection> mItems = new ArrayList<>();

	private final Context mContext;

	private final Collection mViewAllItem;
	private OnItemClickListener mOnItemClickListener;

	RecentCollectionsAdapter(Context context) {
		mContext = context;
		mViewAllItem = Collection.newInstance(VIEW_ALL_ID, mContext.getString(R.string.view_all));
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	@NonNull
	public HorizontalCollectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
			int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal_collection, parent, false);
		HorizontalCollectionViewHolder holder = new HorizontalCollectionViewHolder(view);
		holder.setOnItemClickListener(collection -> {
			if (collection.getId() == VIEW_ALL_ID) {
				// Null tells the listener the "view all" entry was chosen rather than a real
				// collection.
				mOnItemClickListener.onItemClick(null);
			} else {
				mOnItemClickListener.onItemClick(collection);
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull HorizontalCollectionViewHolder holder, int position) {
		holder.setup(mItems.get(position));
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	private void setItems(List<Collection> items) {
		// A null or empty result leaves the current items in place.
		if (items != null && items.size() > 0) {
			resetItems();
			// For example, four collections give five rows, the last being "view all".
			mItems.addAll(0, items);
			mItems.add(mViewAllItem);
		}

		notifyDataSetChanged();
	}

	private void resetItems() {
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	@NonNull
	public Loader<CollectionsResponse> onCreateLoader(int id, Bundle args) {
		return new RecentCollectionsLoader(mContext);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<CollectionsResponse> loader,
			CollectionsResponse data) {

		if (data != null && data.isSuccess()) {
			setItems(data.getCollections());
		} else {
			// A failed or null response keeps the current items and only redraws.
			notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<CollectionsResponse> loader) {
		// All items are cleared when the loader is reset, and observers are told about the removed
		// range.
		int size = mItems.size();
		if (size > 0) {
			resetItems();
			notifyItemRangeRemoved(0, size);
		}
		notifyDataSetChanged();
	}

	public interface OnItemClickListener {
		void onItemClick(Collection collection);
	}
}
