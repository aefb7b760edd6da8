/*
 * Copies the given books into its own list and binds each one to a HorizontalGenreBookViewHolder.
 * A single listener, supplied by the owner, serves every cell.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.ui.viewholders.HorizontalGenreBookViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A subgenre's horizontal strip of books. The click listener gets the cell, whose tag is the book.
 */
public class BooksPlateAdapter extends RecyclerView.Adapter<HorizontalGenreBookViewHolder> {

    private final View.OnClickListener mOnClickListener;
    /**
     * setData copies into this list, so later changes to the caller's list do not reach the strip.
     */
    private final List<Book> mDataList = new ArrayList<>();

    public BooksPlateAdapter(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @NonNull
    @Override
    public HorizontalGenreBookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_horizontal_book, parent, false);
        // The listener is set only when a view is created; recycled views keep it.
        view.setOnClickListener(mOnClickListener);
        return new HorizontalGenreBookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HorizontalGenreBookViewHolder holder, int position) {
        holder.setup(mDataList.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Null clears the strip.
     */
    public void setData(List<Book> data) {
        // Cleared before copying, so each call replaces the strip rather than adding to it.
        mDataList.clear();
        if (data != null) {
            mDataList.addAll(data);
        }
        notifyDataSetChanged();
    }
}
