/*
 * Fetches one page of a collection's books, with the collection id and page fixed at construction.
 * A forced reload repeats the same request, so another page needs a new loader instance.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.BooksResponse;

public class CollectionBooksLoader extends AbsNetworkLoader<BooksResponse> {

    private final int mPage;
    private final int mCollectionId;

    public CollectionBooksLoader(Context context, int page, int collectionId) {
        super(context, BooksResponse.class);
        mPage = page;
        mCollectionId = collectionId;
    }

    @Override
    protected void executeNetworkRequest() {
        ApiManager.getInstance().getService().getBooksInCollection(mCollectionId, mPage, this);
    }

}
