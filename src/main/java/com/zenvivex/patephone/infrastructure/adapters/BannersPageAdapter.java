package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Banner;
import com.zenvivex.patephone.infrastructure.models.Image;
import com.zenvivex.patephone.infrastructure.utils.ImageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A carousel that loops: with two or more banners the pager holds a copy of the last banner
 * before the first and a copy of the first after the last, and jumps from a copy to the banner it
 * copies once scrolling settles there.
 */
public class BannersPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    public interface BannersListener {
        void onItemClick(Banner banner);

        void onLoadFinished();
    }

    private final Context mContext;
    private final ViewPager mPager;
    private final List<Banner> mBanners = new ArrayList<>();
    private BannersListener mBannersListener;

    public BannersPageAdapter(Context context, ViewPager pager) {
        mContext = context;
        mPager = pager;
    }

    public void setBannersListener(BannersListener listener) {
        mBannersListener = listener;
    }

    public void setData(List<Banner> banners) {
        mBanners.clear();
        if (banners != null) {
            mBanners.addAll(banners);
        }
        notifyDataSetChanged();
        if (mBannersListener != null) {
            mBannersListener.onLoadFinished();
        }
    }

    public int getRealCount() {
        return mBanners.size();
    }

    /**
     * The banner index that a pager position shows.
     */
    public int getRealPosition(int position) {
        int count = getRealCount();
        if (count <= 1) return 0;
        return (position - 1 + count) % count;
    }

    @Override
    public int getCount() {
        int count = getRealCount();
        return count > 1 ? count + 2 : count;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final Banner banner = mBanners.get(getRealPosition(position));
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Image image = ImageHelper.getImage(banner.getImages(), -1);
        if (image != null) {
            Picasso.get().load(image.getUrl()).placeholder(R.drawable.no_cover).into(imageView);
        }
        imageView.setOnClickListener(v -> {
            if (mBannersListener != null) {
                mBannersListener.onItemClick(banner);
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE || getCount() <= 1) return;
        int position = mPager.getCurrentItem();
        if (position == 0) {
            mPager.setCurrentItem(getRealCount(), false);
        } else if (position == getCount() - 1) {
            mPager.setCurrentItem(1, false);
        }
    }
}
