/*
 * Shows the list of genres from a GenresLoader and opens a GenreFragment when a genre is tapped.
 * Loader results come as a Bundle: an "error_message" int of 0 means success, with the genre list
 * under "data", and any other value means failure. Either outcome is reported through
 * mAdapterCallback, inherited from AbsAdapter, when it is set.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loaders.GenresLoader;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.ui.genre.GenreFragment;
import com.zenvivex.patephone.ui.viewholders.GenreRichViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GenreListAdapter extends AbsAdapter<GenreRichViewHolder>
        implements LoaderManager.LoaderCallbacks<Bundle> {

    private final LayoutInflater mInflater;
    private final AppCompatActivity mActivity;
    /**
     * Replaced as a whole by setData and onLoaderReset, not edited in place.
     */
    private List<Genre> mDataList;

    public GenreListAdapter(AppCompatActivity activity) {
        mInflater = LayoutInflater.from(activity);
        mDataList = new ArrayList<>();
        mActivity = activity;
    }

    @NonNull
    @Override
    public GenreRichViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_genre, parent, false);
        GenreRichViewHolder holder = new GenreRichViewHolder(view);
        // The click listener is set once per holder at creation, and the holder supplies the genre
        // that was tapped.
        holder.setOnGenreClickListener(genre -> {
            GenreFragment genreFragment = GenreFragment.newInstance(genre);
            // The genre screen replaces the container's content and goes on the back stack, so
            // Back returns here.
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, genreFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull GenreRichViewHolder holder, int position) {
        holder.setup(mDataList.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public long getItemId(int position) {
        return mDataList.get(position).getId();
    }

    @NonNull
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return new GenresLoader(mActivity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(@NonNull Loader loader, Bundle data) {
        // A missing "error_message" key reads as 0 and is treated as success.
        if (data.getInt("error_message", 0) == 0) {
            List<Genre> dataList = (List<Genre>) data.getSerializable("data");
            setData(dataList);
            if (mAdapterCallback != null) {
                // Reports the count actually held, which stays the old count if "data" was null.
                mAdapterCallback.onDataLoaded(mDataList.size());
            }
        } else {
            // On error the current genres stay and the view is refreshed.
            notifyDataSetChanged();
            if (mAdapterCallback != null) {
                mAdapterCallback.onErrorLoad();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // Swaps in an empty list and tells the view.
        mDataList = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setData(List<Genre> data) {
        // A null list leaves the previous genres in place, but the view is still refreshed.
        if (data != null) {
            mDataList = data;
        }
        notifyDataSetChanged();
    }
}
