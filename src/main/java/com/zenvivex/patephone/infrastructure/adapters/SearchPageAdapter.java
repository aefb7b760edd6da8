/*
 * Pages search results, one fragment per title in the search_page_titles array. A single
 * catalog-search loader delivers a Bundle with results for books, authors and readers. Results are
 * cached by page position so that fragments created later receive them in instantiateItem, while
 * fragments already attached are updated as each result arrives.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loaders.CatalogSearchLoader;
import com.zenvivex.patephone.ui.search.AbsItemSearchFragment;
import com.zenvivex.patephone.ui.search.AuthorSearchFragment;
import com.zenvivex.patephone.ui.search.BookSearchFragment;

import java.io.Serializable;

/**
 * Search page adapter which holds search results for different search types.
 */
public class SearchPageAdapter
		extends FragmentStatePagerAdapter
		implements LoaderManager.LoaderCallbacks<Bundle> {

	private static final int BOOK_SEARCH = 0;
	private static final int AUTHOR_SEARCH = 1;
	private static final int READER_SEARCH = 2;

	private final SparseArray<AbsItemSearchFragment> mSearchFragments;
	private final SparseArray<Serializable> mLoadedData;

	private final Context mContext;
	private final String[] mSearchPageTitles;

	public SearchPageAdapter(FragmentManager fm, Context context) {
		super(fm);

		mSearchFragments = new SparseArray<>();
		mLoadedData = new SparseArray<>();
		mContext = context;
		mSearchPageTitles = mContext.getResources().getStringArray(R.array.search_page_titles);
	}

	/**
	 * Positions beyond 2 return null, so the title array must not hold more than three entries.
	 */
	@Override
	public AbsItemSearchFragment getItem(int position) {
		switch (position) {
			case BOOK_SEARCH:
				return new BookSearchFragment();
			case AUTHOR_SEARCH:
				return new AuthorSearchFragment();
			case READER_SEARCH:
				// The reader page is built with AuthorSearchFragment as well.
				return new AuthorSearchFragment();
		}

		return null;
	}

	@Override
	@NonNull
	public Object instantiateItem(ViewGroup container, int position) {
		AbsItemSearchFragment fragment = (AbsItemSearchFragment) super.instantiateItem(container, position);

		mSearchFragments.put(position, fragment);
		// A recreated fragment gets the cached result for its page, or null if none was cached.
		fragment.setSearchData(mLoadedData.get(position));

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mSearchFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return mSearchPageTitles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mSearchPageTitles[position];
	}

	@Override
	@NonNull
	public Loader<Bundle> onCreateLoader(int id, Bundle args) {
		return new CatalogSearchLoader(mContext);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle data) {
		Serializable bookData = null;
		Serializable authorData = null;
		Serializable readerData = null;

		// A non-zero error_message leaves all three results null.
		if (data != null && data.getInt("error_message", 0) == 0) {
			bookData = data.getSerializable("data");
			authorData = data.getSerializable("data_extra_authors");
			readerData = data.getSerializable("data_extra_readers");
		}

		// The cache takes only non-null results, so after an error it still holds earlier results
		// for fragments created later.
		if (bookData != null) {
			mLoadedData.put(BOOK_SEARCH, bookData);
		}

		if (authorData != null) {
			mLoadedData.put(AUTHOR_SEARCH, authorData);
		}

		if (readerData != null) {
			mLoadedData.put(READER_SEARCH, readerData);
		}

		// Attached fragments get this delivery's values even when null, so after an error they
		// receive null while the cache keeps the older data.
		if (mSearchFragments.get(BOOK_SEARCH) != null) {
			mSearchFragments.get(BOOK_SEARCH).setSearchData(bookData);
		}

		if (mSearchFragments.get(AUTHOR_SEARCH) != null) {
			mSearchFragments.get(AUTHOR_SEARCH).setSearchData(authorData);
		}

		if (mSearchFragments.get(READER_SEARCH) != null) {
			mSearchFragments.get(READER_SEARCH).setSearchData(readerData);
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Bundle> loader) {
		// no-op
	}
}
