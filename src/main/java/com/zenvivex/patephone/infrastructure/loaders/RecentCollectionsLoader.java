/*
 * Follows the same flow as the collection list but calls the recent-collections endpoint. Results,
 * success or error, arrive as a CollectionsResponse through the callback methods inherited from
 * AbsNetworkLoader.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.CollectionsResponse;

public class RecentCollectionsLoader extends AbsNetworkLoader<CollectionsResponse> {

    public RecentCollectionsLoader(Context context) {
        super(context, CollectionsResponse.class);
    }

    @Override
    protected void executeNetworkRequest() {
        ApiManager.getInstance().getService().getRecentCollections(this);
    }

}
