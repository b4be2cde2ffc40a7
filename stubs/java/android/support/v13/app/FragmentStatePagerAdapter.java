// Stand-in for the support-v13 state-saving pager adapter over framework fragments
// (android.app.Fragment): pages that leave the pager are removed from the FragmentManager after
// their state is saved; the state is given back to the page's new fragment when it returns, and
// saveState/restoreState carry the saved states and live fragments across re-creation.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public abstract class FragmentStatePagerAdapter extends FragmentTransactionPagerAdapter {

    /**
     * These keys differ from the library's, which keeps the states under "states" and each
     * fragment under "f" plus its position, so a bundle saved by one restores nothing in the
     * other.
     */
    private static final String KEY_STATES = "pager_saved_states";
    private static final String KEY_FRAGMENT_PREFIX = "pager_fragment_";

    private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** A new fragment for a page; called when the page has no live fragment. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < mFragments.size()) {
            Fragment existing = mFragments.get(position);
            if (existing != null) {
                return existing;
            }
        }
        Fragment fragment = getItem(position);
        if (position < mSavedState.size()) {
            Fragment.SavedState saved = mSavedState.get(position);
            if (saved != null) {
                fragment.setInitialSavedState(saved);
            }
        }
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        mSavedState.set(position, fragment.isAdded()
                ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        transaction().remove(fragment);
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (!mSavedState.isEmpty()) {
            state = new Bundle();
            Fragment.SavedState[] states = new Fragment.SavedState[mSavedState.size()];
            mSavedState.toArray(states);
            state.putParcelableArray(KEY_STATES, states);
        }
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                mFragmentManager.putFragment(state, KEY_FRAGMENT_PREFIX + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!(state instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        Parcelable[] states = bundle.getParcelableArray(KEY_STATES);
        if (states != null) {
            for (Parcelable saved : states) {
                mSavedState.add((Fragment.SavedState) saved);
            }
        }
        for (String key : bundle.keySet()) {
            if (!key.startsWith(KEY_FRAGMENT_PREFIX)) {
                continue;
            }
            int index;
            try {
                index = Integer.parseInt(key.substring(KEY_FRAGMENT_PREFIX.length()));
            } catch (NumberFormatException e) {
                continue;
            }
            Fragment fragment = mFragmentManager.getFragment(bundle, key);
            if (fragment != null) {
                while (mFragments.size() <= index) {
                    mFragments.add(null);
                }
                fragment.setMenuVisibility(false);
                mFragments.set(index, fragment);
            }
        }
    }
}
