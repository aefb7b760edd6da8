/*
 * Shows books that setData replaces all at once; setData also reports the new size to the
 * AdapterCallback set through AbsAdapter. Each BookViewHolder gets this adapter as its click
 * listener, and a tap routes to "book/" plus the id, with the title as the screen title.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.viewholders.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Books found by a search. A tap opens the book's screen.
 */
public class BookSearchAdapter extends AbsAdapter<BookViewHolder> implements OnItemClickListener {

    private final AppCompatActivity mActivity;
    /**
     * Replaced, not refilled: setData stores the caller's list itself.
     */
    private List<Book> mItems = new ArrayList<>();

    public BookSearchAdapter(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * A null list empties the adapter.
     */
    public void setData(List<Book> items) {
        mItems = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
        // setCallback must have run before the first setData. A null list reports a count of 0.
        mAdapterCallback.onDataLoaded(mItems.size());
    }

    @NonNull
    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BookViewHolder holder = new BookViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_book, parent, false));
        // Set once when the holder is created; recycled holders keep it.
        holder.setOnItemClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
        holder.setup(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onItemClick(Book book) {
        Utils.routeTo("book/" + book.getId(), mActivity, book.getTitle());
    }

    @Override
    public void onItemLongClick(Book book) {
    }
}
