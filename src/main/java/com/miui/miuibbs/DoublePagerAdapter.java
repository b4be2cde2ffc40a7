package com.miui.miuibbs;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The two pages already exist inside the pager's layout. instantiateItem only looks them up by
 * id, and destroyItem leaves them attached, so no page is ever added or removed.
 */
public class DoublePagerAdapter extends PagerAdapter {

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (position == 0) {
            view = container.findViewById(R.id.page_one);
        } else if (position == 1) {
            view = container.findViewById(R.id.page_two);
        } else {
            throw new IllegalArgumentException("More than two items!");
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
