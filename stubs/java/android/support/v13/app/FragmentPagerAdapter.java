// Stand-in for the support-v13 pager adapter over framework fragments (android.app.Fragment):
// each page is a fragment added to the pager under a tag made from the pager id and item id;
// pages that leave the pager are detached (kept in the FragmentManager with their state) and
// re-attached when they come back.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Parcelable;
import android.view.ViewGroup;

@SuppressWarnings("deprecation")
public abstract class FragmentPagerAdapter extends FragmentTransactionPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** The fragment for a page; called only when no fragment for it exists yet. */
    public abstract Fragment getItem(int position);

    /** A stable id for the item at position; the position itself by default. */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long itemId = getItemId(position);
        String name = makeFragmentName(container.getId(), itemId);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            transaction().attach(fragment);
        } else {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, name);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    /** The fragments live in the FragmentManager, which keeps their state itself. */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    private static String makeFragmentName(int viewId, long id) {
        // Tags start with "pager:" here, whereas the library's adapter names them
        // "android:switcher:" plus view id, ":" and item id, so a lookup by the library's tag
        // finds nothing in this stub.
        return "pager:" + viewId + ":" + id;
    }
}
