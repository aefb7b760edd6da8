/*
 * Shows a book's contents as tabbed pages built by ContentsAdapter from the fragment's arguments.
 * onViewCreated reads the serialized chapters list under "contents" and the book under "book",
 * hands both to the adapter, and then binds a SlidingTabLayout to the pager.
 */
package com.zenvivex.patephone.ui.player;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.ContentsAdapter;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.ChaptersListResponse;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

/**
 * The chapters and the bookmarks of the "book" argument as two tabs; the chapters come in the
 * "contents" argument.
 */
public class ContentsFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.search_pager);
        // The arguments must hold both keys with these types, or the casts throw; a missing key
        // gives the adapter null.
        pager.setAdapter(new ContentsAdapter(getChildFragmentManager(), getActivity(),
                (ChaptersListResponse) getArguments().getSerializable("contents"),
                (Book) getArguments().getSerializable("book")));
        SlidingTabLayout tabs = view.findViewById(R.id.sliding_tabs);
        // The tab layout and text id are set before setViewPager, which uses them to inflate the
        // tabs.
        tabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabs.setViewPager(pager);
        tabs.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), R.color.text_6));
    }
}
