package com.zenvivex.patephone.infrastructure.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.zenvivex.patephone.infrastructure.utils.Constants;

/**
 * Fetches one page per forceLoad. mCurrentPage is -1 before the first load, and subclasses set
 * mCurrentPage and mTotalObjects from the response paging.
 */
abstract class AbsPagingLoader extends AsyncTaskLoader<Bundle> {

    protected Bundle mData;
    int mCurrentPage;
    int mItemsPerPage = Constants.OBJECTS_PER_PAGE;
    int mTotalObjects;
    boolean mLoading;

    AbsPagingLoader(Context context) {
        super(context);
        resetFields();
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void deliverResult(Bundle data) {
        // Cleared before the reset check, so a reset during a load cannot leave later forceLoad
        // calls blocked.
        mLoading = false;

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
                // Delivers a copy, so clearing mData on reset or cancel does not empty the bundle
                // the receiver holds.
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

        // Reset all fields
        resetFields();
    }

    @Override
    public void onCanceled(Bundle data) {
        super.onCanceled(data);
        // A cancelled load does not block the next one.
        mLoading = false;

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseData(data);
    }

    @Override
    public void forceLoad() {
        // The first load always runs. Later ones are skipped while a load is in flight or after
        // the last page. With 20 per page and 45 total: at page 1, 2*20=40<45, so it loads more;
        // at page 2, 3*20=60, so it stops.
        if (mCurrentPage != -1 && (mLoading || !hasMoreResults())) {
            return;
        }
        mCurrentPage++;
        // Set here, on the calling thread, so that a call made before the load finishes is skipped.
        mLoading = true;
        super.forceLoad();
    }

    protected void resetFields() {
        mCurrentPage = -1;
        mTotalObjects = 0;
    }

    private void releaseData(Bundle data) {
        if (data != null) {
            data.clear();
        }
    }

    private boolean hasMoreResults() {
        return ((mCurrentPage + 1) * mItemsPerPage < mTotalObjects);
    }
}
