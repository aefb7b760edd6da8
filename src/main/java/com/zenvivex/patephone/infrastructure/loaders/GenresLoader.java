/*
 * Loads the genre list on a background thread through the AbsPagingLoader paging flow. It asks for
 * up to 999 genres per page, so a list of at most 999 genres fits in page 0.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.GenresResponse;

import java.io.Serializable;

import retrofit.RetrofitError;

public class GenresLoader extends AbsPagingLoader {

    private static final int GENRES_PER_PAGE = 999; // Render everything

    public GenresLoader(Context context) {
        super(context);
        mItemsPerPage = GENRES_PER_PAGE;
    }

    @Override
    public Bundle loadInBackground() {
        mLoading = true;
        mData = new Bundle();
        try {
            GenresResponse result = ApiManager.getInstance().getService().getGenres(mCurrentPage,
                    mItemsPerPage);
            if (result.isSuccess()) {
                mCurrentPage = result.getPaging().getPage();
                // The count decides further pages. With 1500 genres, page 0 gives (0+1)*999 = 999
                // < 1500, so another load is allowed. After page 1, 2*999 = 1998 blocks any more.
                mTotalObjects = result.getPaging().getCountAll();
                mData.putSerializable("data", (Serializable) result.getGenres());
            } else {
                mData.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (RetrofitError e) {
            mData.putInt("error_message", R.string.stub_error_loading);
        }
        return mData;
    }

}
