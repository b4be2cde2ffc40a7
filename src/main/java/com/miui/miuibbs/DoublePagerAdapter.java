/*
 * Caps the inherited page lookup at two pages; everything except getCount comes unchanged from
 * QuadruplePagerAdapter.
 */
package com.miui.miuibbs;

/**
 * The pager over the first two of the pages that QuadruplePagerAdapter looks up by id in the
 * pager's layout (page_one, page_two).
 */
public class DoublePagerAdapter extends QuadruplePagerAdapter {

    @Override
    public int getCount() {
        return 2;
    }
}
