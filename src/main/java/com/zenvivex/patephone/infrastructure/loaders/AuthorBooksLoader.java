/*
 * Fetches one page of an author's books asynchronously. The loader passes itself as the Retrofit
 * callback, so success and failure both return through AbsNetworkLoader, which delivers a
 * BooksResponse either way.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;

public class AuthorBooksLoader extends AbsNetworkLoader<BooksResponse> {

    private final int mPage;
    private final int mAuthorId;

    public AuthorBooksLoader(Context context, int page, int authorId) {
        super(context, BooksResponse.class);
        mPage = page;
        mAuthorId = authorId;
    }

    @Override
    protected void executeNetworkRequest() {
        ApiManager.getInstance().getService().getAuthorBooks(mAuthorId, mPage, this);
    }

}
