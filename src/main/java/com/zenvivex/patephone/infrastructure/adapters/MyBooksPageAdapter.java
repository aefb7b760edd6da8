/*
 * Supplies a three-page ViewPager with a MyBooksFragment for each of the cloud, local and viewed
 * book lists, with tab titles read from a string array resource. Fragments the pager attaches are
 * recorded by position in a sparse array and dropped from it when the pager destroys them, so the
 * array holds only live pages.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.ui.mybooks.MyBooksFragment;

/**
 * ViewPager fragments pager.
 */
public class MyBooksPageAdapter extends FragmentStatePagerAdapter {
	/**
	 * The page count is fixed at three, so the my_books_tabs array needs at least three entries or
	 * getPageTitle throws ArrayIndexOutOfBoundsException.
	 */
	private static final int COUNT = 3;
	private static final int CLOUD = 0;
	private static final int LOCAL = 1;
	private static final int VIEWED = 2;

	private final SparseArray<Fragment> mFragments = new SparseArray<>();

	private final String[] mMyBooksPageTitles;

	public MyBooksPageAdapter(FragmentManager fm, Context context) {
		super(fm);

		mMyBooksPageTitles = context.getResources().
				getStringArray(R.array.my_books_tabs);
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case CLOUD:
				return MyBooksFragment.newInstance(MyBooksFragment.MyBooksType.CLOUD);
			case LOCAL:
				return MyBooksFragment.newInstance(MyBooksFragment.MyBooksType.LOCAL);
			case VIEWED:
				return MyBooksFragment.newInstance(MyBooksFragment.MyBooksType.VIEWED);
		}

		// Reached only for positions outside 0..2, which the pager does not request while getCount
		// returns three.
		return null;
	}

	@Override
	@NonNull
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass either returns a fragment restored from saved state or calls getItem for
		// a new one; both are recorded under the position.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.put(position, fragment);

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The entry is removed before the superclass detaches the fragment.
		mFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mMyBooksPageTitles[position];
	}
}
