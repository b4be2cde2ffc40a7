/*
 * Feeds a fixed list of QAndAFragment pages to a ViewPager and takes each tab title from
 * FragmentTypeManager by index. It records an analytics count when the page at position 0, 1 or 2
 * is instantiated, and it leaves pages attached when they are destroyed.
 */
package com.miui.miuibbs.business.qanda.qandalist;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.util.BBSMiStatInterface;

import java.util.ArrayList;
import java.util.List;

public class QAndAFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<QAndAFragment> mFragments = new ArrayList<QAndAFragment>();
    private Context mContext;

    public QAndAFragmentPagerAdapter(Context context, FragmentManager fm, List<QAndAFragment> fragmentList) {
        super(fm);
        mContext = context;
        mFragments = fragmentList;
    }

    @Override
    public QAndAFragment getItem(int position) {
        // A null list or an out-of-range position gives null.
        return mFragments != null && (position >= 0 && position < mFragments.size()) ?
                mFragments.get(position) : null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are never destroyed, so the fragments keep their state.
    }

    /**
     * The count is recorded every time the pager asks for the page, not once per fragment;
     * positions above 2 record nothing.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        switch (position) {
            case 0:
                BBSMiStatInterface.recordCountEvent(Analytics.Category.QA, Analytics.Key.FEATURED);
                break;
            case 1:
                BBSMiStatInterface.recordCountEvent(Analytics.Category.QA, Analytics.Key.LASTEST);
                break;
            case 2:
                BBSMiStatInterface.recordCountEvent(Analytics.Category.QA, Analytics.Key.REWARDING);
                break;
        }
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        // A null list shows no pages.
        return mFragments != null ? mFragments.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return FragmentTypeManager.getInstance(mContext).getTitleByIndex(position);
    }
}
