/*
 * instantiateItem attaches the list's own view to the pager and returns that view as the page key,
 * so isViewFromObject is a plain identity test, and destroyItem detaches the view again.
 */
package com.miui.miuibbs.fragment;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.miui.miuibbs.widget.BannerImageView;

import java.util.List;

/**
 * Pages of the banner slider, one per BannerImageView. The list is held, not copied: its owner
 * rebuilds it in place and calls notifyDataSetChanged, and every page is then created again.
 */
public class ImageSlidePagerAdapter extends PagerAdapter {

    private final List<BannerImageView> mImageViews;

    public ImageSlidePagerAdapter(List<BannerImageView> imageViews) {
        mImageViews = imageViews;
    }

    @Override
    public int getCount() {
        return mImageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because the page key is the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BannerImageView view = mImageViews.get(position);
        // The same instance from the list is attached each time; a view that still has a parent
        // makes addView throw, which is why destroyItem must detach it before it can be shown
        // again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The views of a rebuilt list are new objects, so no old page is kept.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
