package com.zenvivex.patephone.infrastructure.adapters;

/**
 * Tells the screen that owns an AbsAdapter how a load ended.
 */
public interface AdapterCallback {
    void onDataLoaded(int size);

    void onErrorLoad();
}
