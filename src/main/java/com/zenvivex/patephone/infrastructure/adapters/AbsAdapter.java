package com.zenvivex.patephone.infrastructure.adapters;

import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter that reports its loads to an AdapterCallback.
 */
public abstract class AbsAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected AdapterCallback mAdapterCallback;

    public void setCallback(AdapterCallback callback) {
        mAdapterCallback = callback;
    }

    public void removeCallback() {
        mAdapterCallback = null;
    }
}
