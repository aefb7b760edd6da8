package com.zenvivex.patephone.infrastructure.ads;

import com.zenvivex.patephone.infrastructure.models.RemoteResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Retrofit callback for the asynchronous ad token request; it keeps a reference to the
 * AdsManager that created it.
 */
class RemoteAdTokenCallback implements Callback<RemoteResponse> {
    final AdsManager adsManager;

    RemoteAdTokenCallback(AdsManager adsManager) {
        this.adsManager = adsManager;
    }

    @Override
    public void success(RemoteResponse response, Response rawResponse) {
        // The result is checked but not acted on
        response.isSuccess();
    }

    @Override
    public void failure(RetrofitError error) {
    }
}
