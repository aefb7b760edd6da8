/*
 * Loads one genre's books page by page on a background thread. Each forceLoad advances
 * mCurrentPage before the request, and the server's paging then overwrites the page number and
 * total count that decide whether AbsPagingLoader allows another page.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;

import java.io.Serializable;

public class GenreLoader extends AbsPagingLoader {

    private final long mGenreId;

    public GenreLoader(Context context, long genreId) {
        super(context);
        mGenreId = genreId;
    }

    @Override
    public Bundle loadInBackground() {
        mLoading = true;
        mData = new Bundle();
        try {
            BooksResponse result = ApiManager.getInstance().getService().getBooksForGenre(
                    mGenreId, mCurrentPage, mItemsPerPage);
            if (result.isSuccess()) {
                mCurrentPage = result.getPaging().getPage();
                mTotalObjects = result.getPaging().getCountAll();
                mData.putSerializable("data", (Serializable) result.getBooks());
            } else {
                mData.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (RuntimeException e) {
            mData.putInt("error_message", R.string.stub_error_loading);
        }
        return mData;
    }

}
