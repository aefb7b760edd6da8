package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.RemoteResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loader driven by Retrofit callbacks instead of a worker thread. Both success and failure end in
 * deliverResult, so the receiver always gets a T. On failure that T is a fresh instance that
 * carries an error message.
 */
abstract class AbsNetworkLoader<T extends RemoteResponse> extends Loader<T>
        implements Callback<T> {

    private final Class<T> mCls;
    private T mData;

    AbsNetworkLoader(Context context, @NonNull Class<T> cls) {
        super(context);
        mCls = cls;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // A cached result, also one that arrived while stopped, is delivered again. A new request
        // goes out only when the content changed or nothing has arrived yet.
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        executeNetworkRequest();
    }

    @Override
    public void deliverResult(T data) {
        // Cache the result only if reset was not called
        if (isReset()) return;

        mData = data;
        // While stopped, the result is only cached, and the next start delivers it.
        if (isStarted()) {
            super.deliverResult(mData);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
    }

    @Override
    public void success(T t, Response response) {
        // Responses that arrive after the loader is abandoned are dropped.
        if (isAbandoned()) {
            return;
        }

        deliverResult(t);
    }

    @Override
    public void failure(RetrofitError error) {
        if (isAbandoned()) {
            return;
        }

        RemoteResponse resp;
        String errMsg;
        // Network errors keep Retrofit's own message. Other errors deliver the server body when a
        // success type is known, or a stub message when the body is missing or does not cast.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            errMsg = error.getMessage();
            try {
                resp = instantiateWithError(errMsg);
            } catch (Throwable t) {
                throw new RuntimeException("Unknown error - Instantiation failed: "
                        + mCls.getSimpleName());
            }
        } else if (error.getSuccessType() != null) {
            try {
                resp = (RemoteResponse) error.getBody();
            } catch (Exception e) {
                errMsg = getContext().getString(R.string.stub_unknown_network_error);
                resp = instantiateWithError(errMsg);
            }
        } else {
            errMsg = getContext().getString(R.string.stub_unknown_network_error);
            resp = instantiateWithError(errMsg);
        }
        // An error response without a body still delivers an instance that carries an error.
        if (resp == null) {
            resp = instantiateWithError(getContext().getString(R.string.stub_unknown_network_error));
        }

        deliverResult((T)resp);
    }

    protected abstract void executeNetworkRequest();

    /**
     * T must have a public no-arg constructor, or this throws a RuntimeException naming the class.
     */
    private T instantiateWithError(String error) {
        RemoteResponse resp;
        try {
            resp = mCls.newInstance();
        } catch (Throwable t) {
            throw new RuntimeException("Unknown error - Instantiation failed: "
                    + mCls.getSimpleName());
        }

        resp.setError(error);
        return (T)resp;
    }

}
