/*
 * Shows the user's books as a flat list that setBooks replaces as a whole. The MyBooksType given
 * to the constructor picks the row holder: VIEWED uses a plain BookViewHolder and every other type
 * a MyBookViewHolder. Both are inflated from item_book and both get the same click listener.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.mybooks.MyBooksFragment;
import com.zenvivex.patephone.ui.viewholders.BookViewHolder;
import com.zenvivex.patephone.ui.viewholders.MyBookViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MyBooksAdapter extends RecyclerView.Adapter<BookViewHolder> {

    private final List<Book> mDataList;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mOnBookClickListener;
    /**
     * Not reassigned after construction, and read only in onCreateViewHolder.
     */
    private MyBooksFragment.MyBooksType mType;

    public MyBooksAdapter(Context context, MyBooksFragment.MyBooksType type,
                          OnItemClickListener onItemClickListener) {
        mDataList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mOnBookClickListener = onItemClickListener;
        mType = type;
    }

    @NonNull
    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_book, parent, false);
        BookViewHolder holder;
        if (mType == MyBooksFragment.MyBooksType.VIEWED) {
            holder = new BookViewHolder(view);
        } else {
            holder = new MyBookViewHolder(view);
        }
        // All rows share the listener given to the constructor.
        holder.setOnItemClickListener(mOnBookClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
        holder.setup(mDataList.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Book ids serve as item ids.
        return mDataList.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void setBooks(@Nullable List<Book> books) {
        // Clears and notifies first, so a null argument leaves an empty list on screen. Otherwise
        // the new books are added and the view is refreshed again.
        mDataList.clear();
        notifyDataSetChanged();
        if (books != null) {
            mDataList.addAll(books);
            notifyDataSetChanged();
        }
    }
}
