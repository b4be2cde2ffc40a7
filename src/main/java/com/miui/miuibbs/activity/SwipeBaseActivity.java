/*
 * Every touch passes through dispatchTouchEvent before any view sees it. ACTION_DOWN records the
 * start point and whether it lies inside the left edge strip. ACTION_MOVE turns the gesture into a
 * swipe once it is a clear drag to the right. From then on the events are taken from the views,
 * and ACTION_UP finishes the activity if the drag went far enough.
 */
package com.miui.miuibbs.activity;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * An AppCompatBaseActivity that finishes on a swipe to the right starting at the left edge, unless
 * setSwipeable(false) turned that off. Back pops the fragment back stack before finishing.
 */
public abstract class SwipeBaseActivity extends AppCompatBaseActivity {
    /**
     * Converted with the display density; at density 3 the edge strip is 72 px wide.
     */
    private static final int EDGE_WIDTH_DP = 24;

    /**
     * When false, every event goes straight to super and the swipe state below is never touched.
     */
    private boolean mSwipeable = true;
    private boolean mFromEdge;
    private boolean mSwiping;
    private float mDownX;
    private float mDownY;

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mSwipeable) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // The strip is measured on each ACTION_DOWN, so a gesture starting at x 50 px with
                // density 3 counts as from the edge (50 < 72).
                mFromEdge = mDownX < EDGE_WIDTH_DP * getResources().getDisplayMetrics().density;
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Once the move is a horizontal drag to the right, the views below get a cancel
                // and no further events.
                if (mFromEdge && !mSwiping && dx > ViewConfiguration.get(this).getScaledTouchSlop()
                        && dx > Math.abs(ev.getY() - mDownY)) {
                    // Set at most once per gesture; later moves skip the test because of the
                    // !mSwiping check.
                    mSwiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // The cancel copy goes through super so the views end their own gesture; the
                    // copy is recycled right after, since obtain allocated it.
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag over a third of the screen width finishes the activity.
                if (mSwiping && ev.getX() - mDownX > getResources().getDisplayMetrics().widthPixels / 3) {
                    finish();
                }
                break;
        }
        // While swiping, the event is consumed here and never reaches super, including the final
        // ACTION_UP.
        if (mSwiping) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Reset on ACTION_UP or ACTION_CANCEL so the next gesture starts undecided.
                mSwiping = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Each back press pops one fragment back stack entry; only with an empty stack does the
        // activity take the default back action.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
