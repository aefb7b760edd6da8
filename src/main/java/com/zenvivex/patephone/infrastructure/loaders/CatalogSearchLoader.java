/*
 * Runs a catalog search on a background thread for the query given to forceLoad(String), and
 * returns books, authors and readers under separate bundle keys. AbsSearchLoader only redelivers
 * cached results on start, so nothing is fetched until a query is forced. Each forced query clears
 * the previous bundle first.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvivex.patephone.R;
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
        // A bundle of its own: mData is set only in deliverResult, so a cancelled search leaves
        // it as it was.
        Bundle data = new Bundle();
        try {
            // TextUtils.isEmpty is true for null as well as for an empty string, so both skip the
            // network and yield three empty lists.
            boolean isQueryEmpty = TextUtils.isEmpty(mSearchQuery);
            if (!isQueryEmpty) {
                // Three requests run in sequence, and an unsuccessful response just leaves its key
                // absent. A RetrofitError skips the remaining requests and sets the error key.
                BooksResponse booksData =
                        ApiManager.getInstance().getService().searchBooks(mSearchQuery);
                if (booksData.isSuccess()) {
                    data.putSerializable("data", (Serializable) booksData.getBooks());
                }
                SearchAuthorsResponse authorData =
                        ApiManager.getInstance().getService().searchAuthors(mSearchQuery);
                if (authorData.isSuccess()) {
                    data.putSerializable("data_extra_authors", (Serializable) authorData.getAuthors());
                }
                SearchAuthorsResponse readerData =
                        ApiManager.getInstance().getService().searchReaders(mSearchQuery);
                if (readerData.isSuccess()) {
                    // Readers come back in the same response type as authors, so their list is
                    // read through getAuthors.
                    data.putSerializable("data_extra_readers", (Serializable) readerData.getAuthors());
                }
            } else {
                data.putSerializable("data", new ArrayList<>());
                data.putSerializable("data_extra_authors", new ArrayList<>());
                data.putSerializable("data_extra_readers", new ArrayList<>());
            }
        } catch (RetrofitError e) {
            Logger.errorLog(this, e.toString());
            data.putInt("error_message", R.string.stub_error_loading);
        }
        return data;
    }

}
