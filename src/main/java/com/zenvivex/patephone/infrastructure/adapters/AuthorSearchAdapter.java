/*
 * Shows authors that setData replaces all at once; setData also reports the new size to the
 * AdapterCallback set through AbsAdapter. Every AuthorViewHolder gets this adapter as its click
 * listener, and a tap routes to "author/" plus the id, with the author's name as the title.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Author;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.OnAuthorClickListener;
import com.zenvivex.patephone.ui.viewholders.AuthorViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Authors or readers found by a search. A tap opens the author's screen.
 */
public class AuthorSearchAdapter extends AbsAdapter<AuthorViewHolder> implements OnAuthorClickListener {

    private final AppCompatActivity mActivity;
    /**
     * Replaced, not refilled: setData stores the caller's list itself.
     */
    private List<Author> mItems = new ArrayList<>();

    public AuthorSearchAdapter(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * A null list empties the adapter.
     */
    public void setData(List<Author> items) {
        mItems = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
        // setCallback must have run before the first setData. A null list reports a count of 0.
        mAdapterCallback.onDataLoaded(mItems.size());
    }

    @NonNull
    @Override
    public AuthorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The adapter passes itself to the holder, so a tap comes back to onAuthorClick.
        return new AuthorViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_author, parent, false), this);
    }

    @Override
    public void onBindViewHolder(@NonNull AuthorViewHolder holder, int position) {
        holder.setAuthor(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onAuthorClick(Author author) {
        Utils.routeTo("author/" + author.getId(), mActivity, author.getName());
    }

    @Override
    public void onAuthorLongClick(Author author) {
    }
}
