/*
 * Backs a ListView of subgenre plates. setData sets each genre's isFirstInGroup flag and copies
 * the list in, and getView reuses row views through the SubGenrePlateHolder kept in each view's
 * tag. getData returns the live list, which AbsSubGenreAdapter.onLoaderReset clears in place and
 * the owning fragment passes between adapters.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.ui.viewholders.SubGenrePlateHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Subgenres as plates: a group heading where the group changes, the name and a strip of books.
 */
public class SubGenrePlateAdapter extends AbsSubGenreAdapter {

    private final AppCompatActivity mActivity;
    private final View.OnClickListener mOnBookClickListener;
    private final List<Genre> mDataList = new ArrayList<>();

    public SubGenrePlateAdapter(AppCompatActivity activity, View.OnClickListener onBookClickListener) {
        mActivity = activity;
        mOnBookClickListener = onBookClickListener;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Genre getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the genre's own id.
        return mDataList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SubGenrePlateHolder holder;
        // A new row gets its holder stored in its tag, and a recycled row gets its holder back
        // from there, so each row is inflated only once.
        if (v == null) {
            v = LayoutInflater.from(mActivity).inflate(R.layout.item_sub_genre_plate, parent, false);
            holder = new SubGenrePlateHolder(v, mOnBookClickListener, mActivity);
            v.setTag(holder);
        } else {
            holder = (SubGenrePlateHolder) v.getTag();
        }
        // Runs for new and recycled rows alike, so a reused holder always shows the genre at this
        // position.
        holder.setGenre(getItem(position));
        return v;
    }

    @Override
    public List<Genre> getData() {
        // Returns the internal list itself, so clearing it empties the adapter until
        // notifyDataSetChanged redraws it.
        return mDataList;
    }

    /**
     * Null data keeps the current rows. Marks the first genre of each group (consecutive genres
     * with the same group id); genres without a group get no heading.
     */
    @Override
    public void setData(List<Genre> data) {
        if (data != null) {
            Genre.GenreGroup last = null;
            for (Genre genre : data) {
                Genre.GenreGroup group = genre.getGroup();
                // For example, genres in groups A, A, B, none, B are flagged true, false, true,
                // false, true; a genre with no group resets last to null, so the next grouped
                // genre gets a heading.
                genre.isFirstInGroup = group != null && (last == null || last.id != group.id);
                last = group;
            }
            mDataList.clear();
            mDataList.addAll(data);
            notifyDataSetChanged();
        }
    }
}
