/*
 * Fetches one page of editors' choices. The page is fixed at construction and passed with the
 * loader as the callback, so the reply, or an error-carrying EditorsChoiceResponse, is delivered
 * through AbsNetworkLoader.
 */
package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.EditorsChoiceResponse;

public class EditorChoicesLoader extends AbsNetworkLoader<EditorsChoiceResponse> {

    private final int mPage;

    public EditorChoicesLoader(Context context, int page) {
        super(context, EditorsChoiceResponse.class);
        mPage = page;
    }

    @Override
    protected void executeNetworkRequest() {
        ApiManager.getInstance().getService().getEditorsChoice(mPage, this);
    }

}
