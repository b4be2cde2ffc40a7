/*
 * Turns the title bar into a row of tab labels bound to a ViewPager, with each tab backed by a
 * Fragment class created on demand. setViewPager has to run before addFragmentTab, because adding
 * a tab notifies the pager adapter created there. Adding a tab also stores the Fragment class as
 * the tab's tag and inflates an indicator into the tab row. Touching an indicator moves the pager,
 * and the pager's page callback moves the selected state between indicators, so both paths end in
 * onPageSelected. The inner adapter reads mTabs for its count and classes and caches fragments by
 * position.
 */
package com.miui.miuibbs.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.CompatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabActionBar extends TitleActionBar implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private TabFragmentPagerAdapter mPagerAdapter;
    private List<ActionBar.Tab> mTabs = new ArrayList<ActionBar.Tab>();
    private int mSelectedPosition;

    public TabActionBar(ActionBar actionBar) {
        super(actionBar);
        setCustomView(R.layout.tab_layout);
        // getCustomView returns the tab_layout view just added to the title area.
        mTabLayout = (LinearLayout) getCustomView();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Keeps up to two pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(2);
        // The Activity behind the pager supplies the framework FragmentManager the adapter needs.
        Activity activity = CompatUtils.getActivity(mViewPager);
        mPagerAdapter = new TabFragmentPagerAdapter(activity.getFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addFragmentTab(String tag, ActionBar.Tab tab, Class<?> clss) {
        tab.setTag(clss);
        mTabs.add(tab);
        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.tab_indicator, mTabLayout, false);
        TextView text = (TextView) v.findViewById(android.R.id.text1);
        text.setText(tab.getText());
        v.setOnTouchListener(this);
        mTabLayout.addView(v);
        // Tells the pager that getCount has grown by one.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // mSelectedPosition starts at 0, so the first page change clears indicator 0.
        setTabSelected(mSelectedPosition, false);
        setTabSelected(position, true);
        mSelectedPosition = position;
    }

    private void setTabSelected(int position, boolean selected) {
        View v = mTabLayout.getChildAt(position);
        View tv = v.findViewById(android.R.id.text1);
        tv.setSelected(selected);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int count = mTabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (v == mTabLayout.getChildAt(i)) {
                mViewPager.setCurrentItem(i);
            }
        }
        getGestureDetector().onTouchEvent(e);
        return true;
    }

    /**
     * Goes through getItem, so it returns the cached fragment or creates one for that position.
     */
    public Fragment getFragmentByPosition(int position) {
        return mPagerAdapter.getItem(position);
    }

    public class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {
        HashMap<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

        public TabFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment f = null;
            if (mFragmentMap.get(i) != null) {
                f = mFragmentMap.get(i);
            } else {
                Class<Fragment> claxx = (Class<Fragment>) mTabs.get(i).getTag();
                try {
                    f = claxx.newInstance();
                    mFragmentMap.put(i, f);
                    return f;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fragments restored by the pager do not pass through getItem, so keep the map in step.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            mFragmentMap.put(position, f);
            return f;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }
    }
}
