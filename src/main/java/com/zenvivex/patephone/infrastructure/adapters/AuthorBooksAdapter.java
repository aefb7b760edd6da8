/*
 * Serves as both the list adapter and the loader callbacks. onCreateLoader asks AuthorBooksLoader
 * for the page after mCurrentPage, and onLoadFinished appends that page's books and updates the
 * paging state. When the progress row is bound, control goes back to the owner through onLoadMore.
 * mItems, mCurrentPage and mLoadMoreDisabled are the state shared between loading and binding, and
 * failures reach the owner through onError.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loaders.AuthorBooksLoader;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;
import com.zenvivex.patephone.infrastructure.models.Paging;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.viewholders.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * An author's books, one page per load. Positions 0..n-1 hold the books and n is a progress row
 * while more pages remain; binding it asks for the next page. A tap opens the book's screen.
 */
public class AuthorBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LoaderManager.LoaderCallbacks<BooksResponse>, OnItemClickListener {

    /**
     * View types returned by getItemViewType: a book row or the trailing progress row.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_PROGRESS = 1;

    private final List<Book> mItems = new ArrayList<>();
    private final AppCompatActivity mActivity;
    /**
     * This is the nested AdapterCallback declared at the end of the class, not the package-level
     * interface of the same name.
     */
    private final AdapterCallback mCallback;
    private final int mAuthorId;
    /**
     * -1 means no page has been accepted yet, so the first loader asks for page 0.
     */
    private int mCurrentPage = -1;
    /**
     * Starts true, so until the first page is accepted there is no progress row and the count is
     * 0.
     */
    private boolean mLoadMoreDisabled = true;

    public AuthorBooksAdapter(AppCompatActivity activity, @NonNull AdapterCallback callback, int authorId) {
        mActivity = activity;
        mCallback = callback;
        mAuthorId = authorId;
    }

    @Override
    public int getItemCount() {
        // For example, 20 books with more pages to come give 21 rows, and index 20 is the progress
        // row.
        return mLoadMoreDisabled ? mItems.size() : mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // While load-more is disabled no position reaches mItems.size(), so only book rows are
        // created.
        return position == mItems.size() ? TYPE_PROGRESS : TYPE_ITEM;
    }

    @NonNull
    @Override
    public Loader<BooksResponse> onCreateLoader(int id, Bundle args) {
        // With mCurrentPage at -1 this asks for page 0; once page 2 has been accepted, it asks for
        // page 3.
        return new AuthorBooksLoader(mActivity, mCurrentPage + 1, mAuthorId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<BooksResponse> loader, BooksResponse data) {
        if (data == null) {
            // A load that returned no response at all is reported with a null message.
            mCallback.onError(null);
            return;
        }
        if (data.isSuccess()) {
            // A redelivered page already accepted is not appended again.
            if (data.getPaging().getPage() != mCurrentPage) {
                // A page with a null book list still advances the paging below.
                if (data.getBooks() != null) {
                    mItems.addAll(data.getBooks());
                }
                setupPaging(data.getPaging());
            }
            notifyDataSetChanged();
        } else {
            mCallback.onError(data.getError());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<BooksResponse> loader) { }

    private void setupPaging(Paging paging) {
        // For example, with countAll 45, holding 40 books keeps the progress row, and holding 45
        // removes it.
        mLoadMoreDisabled = mItems.size() >= paging.getCountAll();
        // Recorded on the last page too, so that its redelivery is not appended again.
        mCurrentPage = paging.getPage();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        if (viewType == TYPE_PROGRESS) {
            // The spinner row needs no binding, so an anonymous subclass of the abstract
            // ViewHolder is enough.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_progress, parent, false)) {};
        }
        BookViewHolder holder = new BookViewHolder(inflater.inflate(R.layout.item_book, parent, false));
        holder.setOnItemClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_ITEM) {
            ((BookViewHolder) holder).setup(mItems.get(position));
        } else {
            // Runs every time the progress row is bound, so scrolling it back into view calls
            // onLoadMore again.
            mCallback.onLoadMore();
        }
    }

    @Override
    public void onItemClick(Book book) {
        // Opens the book's screen by route, with the title passed as the screen title.
        Utils.routeTo("book/" + book.getId(), mActivity, book.getTitle());
    }

    @Override
    public void onItemLongClick(Book book) {
    }

    public interface AdapterCallback {
        void onLoadMore();

        void onError(String message);
    }
}
