package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.AuthorResponse;

import retrofit.RetrofitError;

/**
 * Blocking Retrofit call on the loader's worker thread. The result bundle holds either the author
 * under "data" or a string resource id under "error_message".
 */
public class AuthorLoader extends AsyncTaskLoader<Bundle> {

    private final long mAuthorId;
    protected Bundle mData;

    public AuthorLoader(Context context, long authorId) {
        super(context);
        mAuthorId = authorId;
    }

    @Override
    protected void onStartLoading() {
        // The cached result is shown at once. A reload follows only if the content changed.
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public Bundle loadInBackground() {
        // A bundle of its own: mData is set only in deliverResult, so a cancelled load leaves it
        // as it was.
        Bundle data = new Bundle();
        try {
            AuthorResponse result = ApiManager.getInstance().getService().getAuthor(mAuthorId);
            // A null response and an unsuccessful flag both become the same error message.
            if (result != null && result.isSuccess()) {
                data.putSerializable("data", result.getAuthor());
            } else {
                data.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (RetrofitError e) {
            data.putInt("error_message", R.string.stub_error_loading);
        }
        return data;
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void deliverResult(Bundle data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            releaseData(data);
            return;
        }

        // Hold a reference to the data
        mData = data;

        if (isStarted()) {
            if (mData != null) {
                // Delivers a copy, so clearing mData on reset or cancel does not empty the
                // receiver's bundle.
                super.deliverResult(new Bundle(mData));
            } else {
                super.deliverResult(null);
            }
        }
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'data'
        // if needed.
        if (mData != null) {
            releaseData(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(Bundle data) {
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseData(data);
    }

    private void releaseData(Bundle data) {
        if (data != null) {
            data.clear();
        }
    }
}
