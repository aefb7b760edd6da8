package com.zenvivex.patephone.ui.author;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Author;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

/**
 * An author with a description: tabs with the description (AboutAuthorFragment) and the books
 * (BriefAuthorFragment).
 */
public class AdvancedAuthorFragment extends Fragment {

    public static AdvancedAuthorFragment newInstance(Author author) {
        Bundle args = new Bundle();
        args.putSerializable("data", author);
        AdvancedAuthorFragment fragment = new AdvancedAuthorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Author author = (Author) getArguments().getSerializable("data");
        final String[] titles = getResources().getStringArray(R.array.author_page_titles);
        ViewPager pager = view.findViewById(R.id.search_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? AboutAuthorFragment.newInstance(author) : BriefAuthorFragment.newInstance(author);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        SlidingTabLayout slidingTabLayout = view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabLayout.setViewPager(pager);
        slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(getContext(), R.color.text_6));
        // The toolbar above is flat, so the tab strip carries the header shadow.
        ViewCompat.setElevation(slidingTabLayout, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
    }
}
