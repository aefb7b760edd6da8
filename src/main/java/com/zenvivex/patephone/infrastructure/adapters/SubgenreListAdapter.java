/*
 * Feeds a list view with genres that arrive from a loader. onLoadFinished takes the list out of
 * the result bundle and passes it to setData, which refills the adapter's one internal list.
 * getView binds each row through a view holder kept on the row. getItemId returns the genre's own
 * id, and onLoaderReset empties the list.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.ui.viewholders.GenreViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SubgenreListAdapter extends AbsSubGenreAdapter {

    private final Context mContext;
    private final List<Genre> mDataList;

    public SubgenreListAdapter(final Context context) {
        mContext = context;
        mDataList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Genre getItem(final int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return mDataList.get(position).getId();
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        GenreViewHolder holder;
        View v = convertView;

        // A new row is inflated and its holder stored as the view tag only when no recycled view
        // is passed in. A recycled row reuses that tag, so every row must first come through this
        // branch.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_text_list, parent, false);
            holder = new GenreViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (GenreViewHolder) v.getTag();
        }

        holder.setup(getItem(position));

        return v;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(final Loader loader, final Bundle bundle) {
        // Data is applied only when the bundle carries no error code. A missing key reads as 0, so
        // a bundle without it counts as success.
        if (bundle.getInt("error_message", 0) == 0) {
            setData((List<Genre>) bundle.getSerializable("data"));
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        mDataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public List<Genre> getData() {
        return mDataList;
    }

    @Override
    public void setData(final List<Genre> data) {
        // A null list is ignored and the current items stay. Otherwise the given elements are
        // copied into the adapter's own list, so later changes to the passed list don't show up
        // here.
        if (data != null) {
            mDataList.clear();
            notifyDataSetChanged();

            mDataList.addAll(data);
            notifyDataSetChanged();
        }
    }
}
