/*
 * Abstract base for search result pages that accept a result payload and report their item count.
 */
package com.zenvivex.patephone.ui.search;

import android.support.v4.app.Fragment;

import java.io.Serializable;

public abstract class AbsItemSearchFragment extends Fragment {

    public abstract void setSearchData(Serializable searchData);

    public abstract int getItemsCount();
}
