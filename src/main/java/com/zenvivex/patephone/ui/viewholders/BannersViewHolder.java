/*
 * Shows a paged carousel of banners with a page indicator and a loading spinner. The constructor
 * attaches a BannersPageAdapter to the pager; the adapter also listens to page changes, and a
 * second listener moves the indicator once scrolling settles. The adapter's callbacks route banner
 * taps and, when loading finishes, hide the spinner and show the indicator only when there is more
 * than one page. setBannersList hands the data to the adapter and sizes the indicator.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.BannersPageAdapter;
import com.zenvivex.patephone.infrastructure.models.Banner;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.rd.PageIndicatorView;

import java.util.List;

public class BannersViewHolder extends RecyclerView.ViewHolder {
    private final ViewPager mBannersPager;
    private final BannersPageAdapter mBannersAdapter;
    private final ProgressBar mBannersProgressBar;
    private PageIndicatorView mBannersPageIndicator;

    public BannersViewHolder(View itemView) {
        super(itemView);

        mBannersPager = itemView.findViewById(R.id.pager_banners);
        // Keeps two pages on each side of the current page alive.
        mBannersPager.setOffscreenPageLimit(2);

        // Only tablets get a 6 dp gap between pages, converted to pixels here.
        if (itemView.getResources().getBoolean(R.bool.is_tablet)) {
            mBannersPager.setPageMargin((int) Utils.convertDpToPixel(6, itemView.getContext()));
        }

        mBannersAdapter = new BannersPageAdapter(itemView.getContext(), mBannersPager);
        mBannersPager.addOnPageChangeListener(mBannersAdapter);
        mBannersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float pos, int posOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The indicator moves only when the pager comes to rest. It uses the adapter's
                // real position because pager positions and banner indices differ.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mBannersPageIndicator.setSelected(mBannersAdapter.getRealPosition(mBannersPager.getCurrentItem()));
                }
            }
        });

        mBannersProgressBar = itemView.findViewById(R.id.progress_banner);

        mBannersPager.setAdapter(mBannersAdapter);
        mBannersAdapter.setBannersListener(new BannersPageAdapter.BannersListener() {
            @Override
            public void onItemClick(Banner banner) {
                AppCompatActivity activity = Utils.getActivity(mBannersPager);
                if (activity != null) {
                    String title = null;
                    // Only a banner tied to a book supplies a title; otherwise the route gets
                    // null.
                    if (banner.getBook() != null) {
                        title = banner.getBook().getTitle();
                    }

                    Utils.routeTo(banner.getRoute(), activity, title);
                }
            }

            @Override
            public void onLoadFinished() {
                if (mBannersAdapter.getCount() > 1) {
                    mBannersPageIndicator.setVisibility(View.VISIBLE);
                } else
                    mBannersPageIndicator.setVisibility(View.GONE);

                mBannersProgressBar.setVisibility(View.GONE);
            }
        });

        mBannersPageIndicator = itemView.findViewById(R.id.pager_banners_indicator);
    }

    public void setBannersList(List<Banner> banners) {
        mBannersAdapter.setData(banners);

        // The indicator count comes from getRealCount, not getCount, and the pager jumps to item 1
        // without animation. A null or empty list leaves both untouched.
        if (banners != null && banners.size() > 0) {
            mBannersPageIndicator.setCount(mBannersAdapter.getRealCount());
            mBannersPager.setCurrentItem(1, false);
        }
    }
}
