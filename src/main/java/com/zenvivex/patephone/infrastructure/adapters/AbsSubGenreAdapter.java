package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.BaseAdapter;

import com.zenvivex.patephone.infrastructure.models.Genre;

import java.util.List;

/**
 * ListView adapter over subgenres, fed by SubgenreListFragment's loader. The fragment moves the
 * rows between the plate and list adapters through getData and setData.
 */
public abstract class AbsSubGenreAdapter extends BaseAdapter {

    @Override
    public abstract Genre getItem(int position);

    public abstract List<Genre> getData();

    public abstract void setData(List<Genre> data);

    /**
     * A nonzero "error_message" keeps the current rows.
     */
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        if (data.getInt("error_message", 0) == 0) {
            setData((List<Genre>) data.getSerializable("data"));
        }
    }

    public void onLoaderReset(Loader<Bundle> loader) {
        getData().clear();
        notifyDataSetChanged();
    }
}
