/*
 * Lists the collections from one loader call and opens a CollectionFragment when a row is tapped.
 * The adapter is its own loader callback: onCreateLoader builds a CollectionsLoader, and
 * onLoadFinished replaces the held list with the collections in the result, keeping only those
 * that contain books. A tap swaps the fragment in R.id.container and adds the transaction to the
 * back stack, so Back returns to this list.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loaders.CollectionsLoader;
import com.zenvivex.patephone.infrastructure.models.Collection;
import com.zenvivex.patephone.infrastructure.models.CollectionsResponse;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.viewholders.CollectionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CollectionsAdapter extends RecyclerView.Adapter<CollectionViewHolder>
        implements LoaderManager.LoaderCallbacks<CollectionsResponse> {

    private final AppCompatActivity mActivity;
    private final LayoutInflater mInflater;
    /**
     * Collections shown after empty ones are dropped; adapter positions index it directly.
     */
    private final List<Collection> mItems;

    public CollectionsAdapter(AppCompatActivity activity) {
        mItems = new ArrayList<>();
        mInflater = LayoutInflater.from(activity);
        notifyDataSetChanged();
        mActivity = activity;
    }

    @NonNull
    @Override
    public CollectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_collection, parent, false);
        return new CollectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CollectionViewHolder holder, int position) {
        Collection collection = mItems.get(position);
        holder.setup(collection);
        // The listener is set on every bind, so it captures the collection at this position even
        // when a view is recycled.
        holder.itemView.setOnClickListener(v -> {
            CollectionFragment collectionFragment = CollectionFragment.newInstance(collection);
            // Because of replace plus addToBackStack, Back pops the collection screen and restores
            // the list.
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, collectionFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        });
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the collection id.
        return mItems.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public Loader<CollectionsResponse> onCreateLoader(int id, Bundle args) {
        // Refreshes the view before the loader starts; the list itself is not changed here.
        notifyDataSetChanged();
        return new CollectionsLoader(mActivity);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<CollectionsResponse> loader,
                               CollectionsResponse data) {
        if (data != null && data.isSuccess()) {
            // A result delivered again replaces the collections held rather than adding to them.
            mItems.clear();
            addItems(data.getCollections());
        } else {
            // On a null or failed response the held collections stay and the view is only
            // refreshed.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<CollectionsResponse> loader) {

    }

    private void addItems(List<Collection> items) {
        // Null or empty input adds nothing and skips the notify call.
        if (items != null && items.size() > 0) {
            for (Collection dataItem : items) {
                // Collections without books are dropped.
                if (dataItem.getBooks().size() > 0) {
                    mItems.add(dataItem);
                }
            }
            notifyDataSetChanged();
        }
    }
}
