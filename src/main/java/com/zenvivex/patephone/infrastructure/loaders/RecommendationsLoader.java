/*
 * Requests recommendations for one book, fixed by id at construction, with the loader as the
 * Retrofit callback. Results and failures both arrive as a BooksResponse, the latter with an error
 * set.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;

public class RecommendationsLoader extends AbsNetworkLoader<BooksResponse> {

    private final long mBookId;

    public RecommendationsLoader(Context context, long bookId) {
        super(context, BooksResponse.class);
        mBookId = bookId;
    }

    @Override
    protected void executeNetworkRequest() {
        ApiManager.getInstance().getService().getRecommendationsForBook(mBookId, this);
    }

}
