/*
 * Requests the collection list with this loader as the Retrofit callback. The CollectionsResponse
 * class given to super is what the failure handling instantiates to carry an error message.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.CollectionsResponse;

public class CollectionsLoader extends AbsNetworkLoader<CollectionsResponse> {

    public CollectionsLoader(Context context) {
        super(context, CollectionsResponse.class);
    }

    @Override
    protected void executeNetworkRequest() {
        ApiManager.getInstance().getService().getCollections(this);
    }

}
