/*
 * Requests banners with this loader as the callback. On failure, AbsNetworkLoader instantiates the
 * BannersResponse class passed to super and sets an error on it.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.BannersResponse;

public class BannersLoader extends AbsNetworkLoader<BannersResponse> {

    public BannersLoader(Context context) {
        super(context, BannersResponse.class);
    }

    @Override
    protected void executeNetworkRequest() {
        ApiManager.getInstance().getService().getBanners(this);
    }

}
