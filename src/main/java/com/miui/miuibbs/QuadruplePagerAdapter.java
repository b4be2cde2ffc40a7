/*
 * Supplies a pager with exactly four pages that already exist as children of the container: each
 * is found by id rather than created, and destroyItem leaves it in place.
 */
package com.miui.miuibbs;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class QuadruplePagerAdapter extends PagerAdapter {

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as its key object.
        return view == object;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (position == 0) {
            view = container.findViewById(R.id.page_one);
        } else if (position == 1) {
            view = container.findViewById(R.id.page_two);
        } else if (position == 2) {
            view = container.findViewById(R.id.page_three);
        } else if (position == 3) {
            view = container.findViewById(R.id.page_four);
        } else {
            // getCount keeps the pager within 0 to 3, so this branch only catches direct
            // out-of-range calls.
            throw new IllegalArgumentException("More than four items!");
        }
        return view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
