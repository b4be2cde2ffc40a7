/*
 * Hosts the question-and-answer detail screen. onCreate sets the layout, reads the tid and pid
 * strings and two flags from the launching intent, then places a QAndADetailFragment built from
 * them into the container. Without a tid no fragment is added, and back presses fall through to
 * the default behaviour. While the fragment is present, it receives back presses instead of the
 * activity.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UiUtil;

/**
 * 问答详情页
 * 
 */
public class QAndADetailActivity extends SwipeBaseActivity {

    public static final String SHOW_DETAIL = "show_detail";
    private static final String TAG = "QAndADetailActivity";
    /**
     * Read from the "tid" extra; it must be non-empty for the fragment to be created.
     */
    private String mTid;
    private String mPid;
    private boolean mIsPostPosition;
    private boolean mIsFromAnswer;
    private FrameLayout flContainer;
    private Fragment mCurrentFragment;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Must run before transactionDetailFragment, which reads the fields set here.
        getIntentData();
        transactionDetailFragment();
    }

    private void initView() {
        setContentView(R.layout.activity_q_and_a_content_pane);
        flContainer = (FrameLayout) findViewById(R.id.container);
        UiUtil.setMiuiStatusBarLightMode(getWindow(),true);
    }

    private void getIntentData() {
        Intent tIntent = getIntent();
        // With no intent the fields keep their defaults, and the null tid stops the fragment from
        // being added.
        if (tIntent != null) {
            mTid = tIntent.getStringExtra("tid");
            mPid = tIntent.getStringExtra("pid");
            mIsPostPosition = tIntent.getBooleanExtra("post_position", false);
            mIsFromAnswer = tIntent.getBooleanExtra("answer", false);
        }
    }

    public void transactionDetailFragment() {
        if (StringUtils.isEmpty(mTid)) {
            return;
        }
        FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
        mCurrentFragment = QAndADetailFragment.newInstance(mTid, mPid, mIsPostPosition, mIsFromAnswer);
        tTransaction.replace(R.id.container, mCurrentFragment);
        // Allows the commit even after the activity's state has been saved, at the risk of losing
        // this transaction on restore.
        tTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called in this branch, so leaving the screen is up to the
        // fragment.
        if (mCurrentFragment instanceof QAndADetailFragment) {
            ((QAndADetailFragment) mCurrentFragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
