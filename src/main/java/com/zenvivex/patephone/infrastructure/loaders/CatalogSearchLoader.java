package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;
import com.zenvivex.patephone.infrastructure.models.SearchAuthorsResponse;
import com.zenvivex.patephone.infrastructure.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;

import retrofit.RetrofitError;

public class CatalogSearchLoader extends AbsSearchLoader {

    public CatalogSearchLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle loadInBackground() {
        mData = new Bundle();
        try {
            // A null or empty query skips the network and returns empty lists under all three
            // keys, so the view can clear old results.
            boolean isQueryEmpty = TextUtils.isEmpty(mSearchQuery);
            if (!isQueryEmpty) {
                // Three requests run in sequence, and an unsuccessful response just leaves its key
                // absent. A RetrofitError skips the remaining requests and returns the keys filled
                // so far, with no error key.
                BooksResponse booksData =
                        ApiManager.getInstance().getService().searchBooks(mSearchQuery);
                if (booksData.isSuccess()) {
                    mData.putSerializable("data", (Serializable) booksData.getBooks());
                }
                SearchAuthorsResponse authorData =
                        ApiManager.getInstance().getService().searchAuthors(mSearchQuery);
                if (authorData.isSuccess()) {
                    mData.putSerializable("data_extra_authors", (Serializable) authorData.getAuthors());
                }
                SearchAuthorsResponse readerData =
                        ApiManager.getInstance().getService().searchReaders(mSearchQuery);
                if (readerData.isSuccess()) {
                    mData.putSerializable("data_extra_readers", (Serializable) readerData.getAuthors());
                }
            } else {
                mData.putSerializable("data", new ArrayList<>());
                mData.putSerializable("data_extra_authors", new ArrayList<>());
                mData.putSerializable("data_extra_readers", new ArrayList<>());
            }
        } catch (RetrofitError e) {
            Logger.errorLog(this, e.toString());
        }
        return mData;
    }

}
