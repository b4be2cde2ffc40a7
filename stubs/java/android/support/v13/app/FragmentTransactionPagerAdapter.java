// Stand-in: what the support-v13 pager adapters over framework fragments (android.app.Fragment)
// share: one transaction a pager update, committed at its end, and the primary page's fragment
// marked as the one whose menu shows and that the user sees.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The library has no such shared base: each of its two adapters extends PagerAdapter directly and
 * keeps its own transaction and primary fragment.
 */
@SuppressWarnings("deprecation")
abstract class FragmentTransactionPagerAdapter extends PagerAdapter {

    final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    Fragment mCurrentPrimaryItem;

    FragmentTransactionPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The transaction of the pager update under way, begun on first use. */
    FragmentTransaction transaction() {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        return mCurTransaction;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            FragmentTransaction transaction = mCurTransaction;
            mCurTransaction = null;
            if (Build.VERSION.SDK_INT >= 24) {
                transaction.commitNowAllowingStateLoss();
            } else {
                transaction.commitAllowingStateLoss();
                mFragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
