/*
 * Supplies a two-page pager for one book: a table of contents page and a bookmarks page, with
 * titles read from a string array resource. getItem builds each fragment and passes its arguments
 * in a Bundle. instantiateItem and destroyItem keep a SparseArray of the fragments the pager
 * currently holds, keyed by position.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.ChaptersListResponse;
import com.zenvivex.patephone.ui.player.BookmarksFragment;
import com.zenvivex.patephone.ui.player.TocFragment;

public class ContentsAdapter extends FragmentStatePagerAdapter {

    /**
     * Page positions. getPageTitle indexes the title array by position, so that array needs at
     * least COUNT entries.
     */
    private static final int CONTENTS = 0;
    private static final int BOOKMARKS = 1;
    private static final int COUNT = 2;

    /**
     * Fragments currently instantiated by the pager, by position.
     */
    private final SparseArray<Fragment> mFragments;
    private final String[] mPageTitles;
    /**
     * May be null, in which case the contents page gets no "contents" argument.
     */
    private final ChaptersListResponse mChapters;
    private final Book mBook;

    public ContentsAdapter(FragmentManager fm, Context context,
                           ChaptersListResponse contents, Book book) {
        super(fm);
        mFragments = new SparseArray<>();
        mPageTitles = context.getResources().getStringArray(R.array.contents_tabs);
        mChapters = contents;
        mBook = book;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment on each call. The book and chapters are passed as Serializable
        // Bundle arguments.
        switch (position) {
            case CONTENTS:
                TocFragment tocFragment = new TocFragment();
                final Bundle contentsArgs = new Bundle();
                if (mChapters != null) {
                    contentsArgs.putSerializable("contents", mChapters);
                }
                contentsArgs.putSerializable("book", mBook);
                tocFragment.setArguments(contentsArgs);
                return tocFragment;

            case BOOKMARKS:
                BookmarksFragment bookmarksFragment = new BookmarksFragment();
                final Bundle bookmarksArgs = new Bundle();
                bookmarksArgs.putSerializable("book", mBook);
                bookmarksFragment.setArguments(bookmarksArgs);
                return bookmarksFragment;
        }
        // Positions other than 0 and 1 give null.
        return null;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment from super may be restored or newly created; either way it is recorded
        // under its position.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped from the array as the pager releases the fragment.
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageTitles[position];
    }

    @Override
    public int getCount() {
        return COUNT;
    }
}
