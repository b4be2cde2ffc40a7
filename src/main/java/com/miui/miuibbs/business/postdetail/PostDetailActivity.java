/*
 * Hosts one PostDetailFragment in the container layout. The fragment is built from the tid, pid
 * and mode extras of the launching intent, and back presses are handed to it.
 */
package com.miui.miuibbs.business.postdetail;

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
 * @Description: 标准的页面布局 每个页面只包含一个Fragment 有完整的滑动返回交互
 */
public class PostDetailActivity extends SwipeBaseActivity {

	public static final String MODE_COMMON = "common";

	public static final String MODE_ANSWER = "answer";
	private static final String TAG = "PostDetailActivity";

	private Fragment mCurrentFragment;

	private FrameLayout flContainer;

	private String mTid;
	private String mPid;
	private boolean mIsFromAnswer;
	/**
	 * Stays MODE_ANSWER unless the intent supplies a non-empty mode, both when the intent is null
	 * and when the extra is missing.
	 */
	private String mComeFrom = MODE_ANSWER;

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the transaction so R.id.container exists, and the intent
		// must be read first because the fragment is built from mTid.
		initView();
		getIntentData();
		transactionDetailFragment();
	}

	private void initView() {
		setContentView(R.layout.activity_q_and_a_content_pane);
		flContainer = (FrameLayout) findViewById(R.id.container);
		//设置顶部状态栏是浅色模式
		UiUtil.setMiuiStatusBarLightMode(this.getWindow(), true);
	}


	private void getIntentData(){
		Intent tIntent = this.getIntent();
		if(tIntent!=null){
			mTid = tIntent.getStringExtra("tid");
			mPid = tIntent.getStringExtra("pid");
			mComeFrom = tIntent.getStringExtra("mode");
			if (StringUtils.isEmpty(mComeFrom)){
				mComeFrom = MODE_ANSWER;
			}
		}


	}

	public void transactionDetailFragment() {
		// Without a tid no fragment is added, the container stays empty and back presses reach the
		// default handling.
		if (!StringUtils.isEmpty(mTid)) {
			FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
			mCurrentFragment = PostDetailFragment.newInstance(mTid,mPid, mComeFrom);
			tTransaction.replace(R.id.container, mCurrentFragment);
			// Allowing state loss avoids the exception a plain commit throws if the activity state
			// has already been saved.
			tTransaction.commitAllowingStateLoss();
		}
	}


	@Override
	public void onBackPressed() {
		// While the fragment is shown, super.onBackPressed is not called from here; the fragment's
		// handler alone decides what back does.
		if (mCurrentFragment instanceof PostDetailFragment) {
			((PostDetailFragment) mCurrentFragment).onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
