package com.miui.miuibbs.business.qanda.qandalist;

import android.content.Context;

import com.miui.miuibbs.R;

import java.util.LinkedList;
import java.util.List;

/**
 * manage the different pages in {@link QAndAActivity},
 * support specifying the page title by the type index,
 * also support specifying the page title by the page type
 */
public class FragmentTypeManager {

    // the different pages in {@link QAndAActivity}
    public interface FragmentType {
        String RECOMMEND = "recommend";
        String NEW = "new";
        String HIGH_REWARD = "highreward";
    }

    /**
     * Singleton, rebuilt by getInstance when the locale's country changes, so the resource titles
     * follow the current locale.
     */
    private static FragmentTypeManager sFragmentTypeManager;
    private List<FragmentAttributes> mFragmentTypes = new LinkedList<FragmentAttributes>();
    /**
     * The country the current instance was built with. It is compared in getInstance.
     */
    private static String mChannel;

    private FragmentTypeManager(Context context) {
        mChannel = context.getResources().getConfiguration().locale.getCountry();
        createFragmentTypes(context);
    }

    public static FragmentTypeManager getInstance(Context context) {
        String tCurrentLanguage = context.getResources().getConfiguration().locale.getCountry();
        if (sFragmentTypeManager == null || !tCurrentLanguage.equals(mChannel)) {
            sFragmentTypeManager = new FragmentTypeManager(context);
        }

        return sFragmentTypeManager;
    }

    // this creates the different pages in {@link QAndAActivity}
    private void createFragmentTypes(Context context) {
        // The list order sets the page index: 0 is recommend, 1 new, 2 high reward. Index-based
        // lookups and the pager rely on it.
        mFragmentTypes.clear();
        mFragmentTypes.add(new FragmentAttributes(context.getString(R.string.q_and_a_list_fragment_title_recommend),
                FragmentType.RECOMMEND));
        mFragmentTypes.add(new FragmentAttributes(context.getString(R.string.q_and_a_list_fragment_title_new),
                FragmentType.NEW));
        mFragmentTypes.add(new FragmentAttributes(context.getString(R.string.q_and_a_list_fragment_title_high_reward),
                FragmentType.HIGH_REWARD));
    }

    // get the fragment type by the page index
    public String getFragmentType(int index) {
        // An index at or past the size gives "". A negative index throws from LinkedList.get.
        return mFragmentTypes.size() <= index ? "" : mFragmentTypes.get(index).mFragmentType;
    }

    // get the fragment type attributes
    public List<FragmentAttributes> getFragmentTypes() {
        // Returns the live list, not a copy, so changes to it change the manager.
        return mFragmentTypes;
    }

    // specifying the page title by the type index
    public String getTitleByIndex(int index) {
        return mFragmentTypes.size() <= index ? "" : mFragmentTypes.get(index).mTitle;
    }

    /**
     * specifying the page title by the page type
     * if the page type is found, then return the title,
     * otherwise return empty string
     */
    public String getTitleByType(String type) {
        for (FragmentAttributes fragmentType : mFragmentTypes) {
            // A null or unknown type matches nothing and yields "".
            if (fragmentType.mFragmentType.equals(type)) {
                return fragmentType.mTitle;
            }
        }

        return "";
    }

    // this class represents the attributes of different page in {@link QAndAActivity}
    public static class FragmentAttributes {
        String mTitle;
        String mFragmentType;

        public FragmentAttributes(String title, String fragmentType) {
            this.mTitle = title;
            this.mFragmentType = fragmentType;
        }
    }

}
