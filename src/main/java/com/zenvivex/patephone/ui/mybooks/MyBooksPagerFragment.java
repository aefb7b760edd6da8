/*
 * Shows the My books section as a pager whose pages come from MyBooksPageAdapter, with a
 * SlidingTabLayout row of tabs above it, and supplies a styled title for the section. onCreateView
 * inflates the view and onViewCreated wires it: the adapter goes on the pager first, and then the
 * tab row is configured and bound to that pager.
 */
package com.zenvivex.patephone.ui.mybooks;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.MyBooksPageAdapter;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.BaseSearchableFragment;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

/**
 * The My books section: the cloud, downloaded and viewed tabs over MyBooksPageAdapter.
 */
public class MyBooksPagerFragment extends BaseSearchableFragment implements TitledFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_pager_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.search_pager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        pager.setAdapter(new MyBooksPageAdapter(getChildFragmentManager(), getContext()));
        SlidingTabLayout slidingTabLayout = view.findViewById(R.id.sliding_tabs);
        // This must come before setViewPager, which inflates one tab per page from this layout and
        // text id.
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabLayout.setViewPager(pager);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6));
        ViewCompat.setElevation(slidingTabLayout, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
    }

    @Override
    public SpannableString getTitle() {
        // The span runs from 0 to the title's length, so every character takes the font asset
        // named here.
        SpannableString title = new SpannableString(getString(R.string.menu_my_books));
        title.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}
