/*
 * Loads the subgenres of one genre on a background thread and accumulates pages, so each result
 * carries every subgenre fetched since the last reset rather than just the newest page. The list
 * lives in the loader and is emptied by resetFields, and again when a page-0 request succeeds.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.infrastructure.models.GenresResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class SubgenresLoader extends AbsPagingLoader {

    private static final int ITEMS_PER_PAGE = 1024;

    private final long mGenreId;
    private final List<Genre> mGenreList;

    public SubgenresLoader(Context context, long genreId) {
        super(context);
        mGenreId = genreId;
        mGenreList = new ArrayList<Genre>();
        mItemsPerPage = ITEMS_PER_PAGE;
    }

    @Override
    public Bundle loadInBackground() {
        mLoading = true;
        mData = new Bundle();
        try {
            GenresResponse result = ApiManager.getInstance().getService().getSubGenres(mGenreId,
                    mCurrentPage, mItemsPerPage);
            if (result.isSuccess()) {
                // Page 0 means a fresh sequence after a reset, so entries left from an earlier
                // sequence are dropped before appending.
                if (mCurrentPage == 0) {
                    mGenreList.clear();
                }
                mCurrentPage = result.getPaging().getPage();
                // With 1024 per page and 1500 subgenres, page 0 yields 1024 < 1500, so a second
                // load is allowed. After page 1, 2048 ≥ 1500 stops paging.
                mTotalObjects = result.getPaging().getCountAll();
                mGenreList.addAll(result.getGenres());
                // Each result holds a copy, so later pages and a reset do not change lists already
                // delivered.
                mData.putSerializable("data", new ArrayList<>(mGenreList));
            } else {
                mData.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (RetrofitError e) {
            mData.putInt("error_message", R.string.stub_error_loading);
        }
        return mData;
    }

    @Override
    protected void resetFields() {
        super.resetFields();
        // Called from the super constructor before the list exists
        if (mGenreList != null) {
            mGenreList.clear();
        }
    }

}
