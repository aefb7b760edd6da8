/*
 * Shows one genre's books, with a banner pager row on top that appears only while banners are
 * held. A GenreLoader supplies the books. When it finishes, the books are appended,
 * mAdapterCallback is told the count, and loadBanners asks the API for the genre's banners through
 * a Retrofit callback. mBanners sets both the row count and the header offset, so the header row
 * and the book positions shift together when banners arrive. resetItems empties both lists without
 * notifying the view.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.loaders.GenreLoader;
import com.zenvivex.patephone.infrastructure.models.Banner;
import com.zenvivex.patephone.infrastructure.models.BannersResponse;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.viewholders.BannersViewHolder;
import com.zenvivex.patephone.ui.viewholders.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GenreRecycleAdapter extends AbsAdapter<RecyclerView.ViewHolder>
        implements LoaderManager.LoaderCallbacks<Bundle> {

    /**
     * The header type is used only while mBanners is non-empty.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private final Context mContext;
    private final int mGenreId;
    private final LayoutInflater mInflater;
    private final List<Book> mDataList;
    private final List<Banner> mBanners;
    /**
     * Receives taps on book rows; long presses are ignored.
     */
    private OnItemClickListener mOnItemClickListener;

    public GenreRecycleAdapter(Context context, int genreId) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mGenreId = genreId;
        mDataList = new ArrayList<>();
        mBanners = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        mOnItemClickListener = clickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                View headerView = mInflater.inflate(R.layout.layout_banners_pager, parent, false);
                return new BannersViewHolder(headerView);

            case TYPE_ITEM:
                View bookView = mInflater.inflate(R.layout.item_book, parent, false);
                BookViewHolder bookViewHolder = new BookViewHolder(bookView);
                // Each holder reads mOnItemClickListener at click time, so setOnItemClickListener
                // also takes effect for holders created earlier.
                bookViewHolder.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Book book) {
                        mOnItemClickListener.onItemClick(book);
                    }

                    @Override
                    public void onItemLongClick(Book book) { }
                });
                return bookViewHolder;

            default:
                // Only the two declared view types are expected here.
                throw new RuntimeException("There is no type that matches the type " +
                        viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BookViewHolder) {
            BookViewHolder bookHolder = (BookViewHolder) holder;
            // With banners, position 0 is the banner row, so position 3 shows book index 2.
            // Without banners, position 3 shows index 3.
            int headerOffset = mBanners.size() > 0 ? 1 : 0;
            bookHolder.setup(mDataList.get(position - headerOffset));
        } else if (holder instanceof BannersViewHolder) {
            BannersViewHolder bannersViewHolder = (BannersViewHolder) holder;
            bannersViewHolder.setBannersList(mBanners);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 10 books with any banners give 11 rows; with no banners they give 10.
        return mDataList.size() + (mBanners.size() > 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return new GenreLoader(mContext, mGenreId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle data) {
        // An "error_message" of 0, or no such key, means success. The books are then appended to
        // those already held rather than replacing them.
        if (data.getInt("error_message", 0) == 0) {
            List<Book> dataList = (List<Book>) data.getSerializable("data");
            if (dataList != null) {
                mDataList.addAll(dataList);
            }
        }
        // These run whether or not the load succeeded, so the callback hears the current count and
        // banners are requested after every result.
        notifyDataSetChanged();
        mAdapterCallback.onDataLoaded(mDataList.size());
        loadBanners();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Bundle> loader) {
        mDataList.clear();
        notifyDataSetChanged();
    }

    private boolean isPositionHeader(int position) {
        return mBanners.size() > 0 && position == 0;
    }

    private void loadBanners() {
        Callback<BannersResponse> callback = new Callback<BannersResponse>() {

            @Override
            public void success(BannersResponse data, Response response) {
                // Only a successful response with a banner list replaces the banners held.
                if (data.isSuccess() && data.getBanners() != null) {
                    mBanners.clear();
                    notifyDataSetChanged();
                    mBanners.addAll(data.getBanners());
                    notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On a failed request the banners held stay as they were and the view is
                // refreshed.
                notifyDataSetChanged();
            }
        };

        // The request is asynchronous, and the callback above runs when the API answers.
        ApiManager.getInstance().getService().getBannersForGenre(mGenreId, callback);
    }

    /**
     * Clears books and banners without a notify call, so the view changes on the next notify, such
     * as the one after the next load.
     */
    public void resetItems() {
        mDataList.clear();
        mBanners.clear();
    }
}
