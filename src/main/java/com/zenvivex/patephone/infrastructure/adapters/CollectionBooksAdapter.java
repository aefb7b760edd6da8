/*
 * Shows one collection's books in a RecyclerView as a header row, the books, and a trailing
 * progress row, and pages the books in through a loader whose callbacks it implements itself.
 * onCreateLoader asks for the page after mCurrentPage. onLoadFinished appends that page's books,
 * and setupPaging records the page and decides whether the progress row stays. Binding the
 * progress row asks AdapterCallback for more, and load failures go to AdapterCallback.onError.
 * Header text comes from setCollectionInfo, which works apart from loading.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loaders.CollectionBooksLoader;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;
import com.zenvivex.patephone.infrastructure.models.Paging;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.viewholders.BookViewHolder;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class CollectionBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LoaderManager.LoaderCallbacks<BooksResponse> {

    /**
     * View types. getItemViewType returns the header type at position 0 and the progress type at
     * position mItems.size() + 1.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_PROGRESS = 1;
    public static final int TYPE_HEADER = 2;

    /**
     * Books loaded so far, in page order. A book row at adapter position p maps to index p - 1
     * because of the header row.
     */
    private final List<Book> mItems;
    private final LayoutInflater mInflater;
    private final Context mContext;
    private final AdapterCallback mCallback;

    private final int mCollectionId;
    /**
     * Last page delivered, or -1 before any page, so the first loader asks for page 0.
     */
    private int mCurrentPage = -1;
    private String mCollectionTitle;
    /**
     * Description parsed from HTML by setCollectionInfo; null until a description is given.
     */
    private Spanned mCollectionDescription;

    /**
     * When false, getItemCount adds one row for the progress indicator. It starts true, so no
     * progress row shows before the first page arrives.
     */
    private boolean mLoadMoreDisabled = true;


    public CollectionBooksAdapter(Context context, @NonNull AdapterCallback callback,
                                  int collectionId) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mItems = new ArrayList<>();
        mCallback = callback;
        mCollectionId = collectionId;
    }

    private Book getItem(int position) {
        // Returns null for header and progress positions; for position 3 it returns mItems.get(2).
        return getItemViewType(position) == TYPE_ITEM ? mItems.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        // Book rows use the book id as their item id; other rows report NO_ID.
        return getItemViewType(position) == TYPE_ITEM ? mItems.get(position - 1).getId() : RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        // Example: 20 books with a title and paging on gives 20 + 1 header + 1 progress = 22 rows.
        int count = mItems.size();
        if (mCollectionTitle != null || mCollectionDescription != null) {
            count++;
        }
        return mLoadMoreDisabled ? count : count + 1;
    }

    private void addItems(List<Book> items) {
        // A null or empty page leaves the list and the view untouched.
        if (items != null && items.size() > 0) {
            mItems.addAll(items);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public Loader<BooksResponse> onCreateLoader(int id, Bundle args) {
        // Builds a loader for the page after the last one recorded, so after page 2 it requests
        // page 3.
        return new CollectionBooksLoader(mContext, mCurrentPage + 1, mCollectionId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<BooksResponse> loader, BooksResponse data) {
        // A null result is reported as an error with no message.
        if (data == null) {
            mCallback.onError(null);
            return;
        }

        if (data.isSuccess()) {
            // A page equal to mCurrentPage has already been appended, so in that case the view is
            // only refreshed.
            if (data.getPaging().getPage() != mCurrentPage) {
                addItems(data.getBooks());
                setupPaging(data.getPaging());
            } else {
                notifyDataSetChanged();
            }
        } else {
            // An unsuccessful response forwards its error text to the callback.
            mCallback.onError(data.getError());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<BooksResponse> loader) { }

    /**
     * Example: with 20 books held and countAll 45, paging stays on. At 45 held, paging stops. The
     * page is recorded either way, so a redelivered last page is not appended again.
     */
    private void setupPaging(Paging paging) {
        final int allBooksCount = paging.getCountAll();
        mCurrentPage = paging.getPage();
        // Compares the books held, not the pages, against the total reported by the server.
        if (mItems.size() < allBooksCount) {
            mLoadMoreDisabled = false;
        } else {
            mLoadMoreDisabled = true;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Unknown view types fall to the default branch and get a book row.
        switch (viewType) {
            case TYPE_HEADER:
                return new CollectionHeaderHolder(mInflater
                        .inflate(R.layout.layout_collection_details_header, parent, false));
            case TYPE_PROGRESS:
                View progressView = mInflater.inflate(R.layout.item_progress, parent, false);
                // The progress row holds no data, so an empty anonymous holder wraps its layout.
                return new RecyclerView.ViewHolder(progressView) {};
            default:
                View bookView = mInflater.inflate(R.layout.item_book, parent, false);
                BookViewHolder viewHolder = new BookViewHolder(bookView);
                // The callback also serves as the book click listener, because AdapterCallback
                // extends OnItemClickListener.
                viewHolder.setOnItemClickListener(mCallback);
                return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_ITEM:
                BookViewHolder bookViewHolder = (BookViewHolder) holder;
                bookViewHolder.setup(getItem(position));
                break;

            case TYPE_PROGRESS:
                // The progress row is bound when RecyclerView needs to show it, and each such bind
                // asks the callback for the next page. This can happen again each time the row is
                // rebound.
                mCallback.onLoadMore();
                break;

            case TYPE_HEADER:
                CollectionHeaderHolder headerHolder = (CollectionHeaderHolder) holder;
                headerHolder.titleLabel.setText(mCollectionTitle);
                // An empty or null description hides the label and clears its text, so a recycled
                // header shows no old text.
                if (TextUtils.isEmpty(mCollectionDescription)) {
                    headerHolder.descriptionLabel.setVisibility(View.GONE);
                    headerHolder.descriptionLabel.setText(null);
                } else {
                    headerHolder.descriptionLabel.setText(mCollectionDescription);
                    headerHolder.descriptionLabel.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 books, position 0 is the header, positions 1 to 5 are books and position 6 is the
        // progress row.
        if (position == 0) {
            return TYPE_HEADER;
        } else if (position == mItems.size() + 1)  {
            return TYPE_PROGRESS;
        }
        return TYPE_ITEM;
    }

    /**
     * A null argument keeps the previous title or description. Both values are trimmed, and the
     * description is parsed as HTML, in legacy mode on N and later.
     */
    public void setCollectionInfo(String title, String description) {
        if (title != null) {
            mCollectionTitle = title.trim();
        }
        if (description != null) {
            description = description.trim();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mCollectionDescription = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY);
            } else {
                mCollectionDescription = Html.fromHtml(description);
            }
        }
        notifyDataSetChanged();
    }

    private static final class CollectionHeaderHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView titleLabel;
        private final CustomFontTextView descriptionLabel;

        CollectionHeaderHolder(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.collection_title);
            descriptionLabel = itemView.findViewById(R.id.collection_description);
            // Lets taps on links in the parsed HTML description be handled.
            descriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Callbacks to the screen: item clicks, load errors (the message may be null) and requests for
     * the next page.
     */
    public interface AdapterCallback extends OnItemClickListener {
        void onError(String message);
        void onLoadMore();
    }
}
