package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Queries run only through forceLoad(String). A start just redelivers the cached result and never
 * begins a search on its own.
 */
public abstract class AbsSearchLoader extends AsyncTaskLoader<Bundle> {
    protected Bundle mData;
    String mSearchQuery;

    AbsSearchLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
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
                // Delivers a copy, so clearing mData does not empty the bundle the receiver holds.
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
        releaseData(mData);
        mData = null;
    }

    @Override
    public void onCanceled(Bundle data) {
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseData(data);
    }

    public void forceLoad(String searchQuery) {
        mSearchQuery = searchQuery;
        // The previous result is dropped before the new query, so a restart during the load does
        // not redeliver stale results.
        releaseData(mData);
        mData = null;
        super.forceLoad();
    }

    private void releaseData(Bundle data) {
        if (data != null) {
            data.clear();
        }
    }

}
