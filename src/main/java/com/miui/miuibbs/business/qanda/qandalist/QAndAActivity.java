/*
 * Hosts the Q&A list screen: a tab bar over a ViewPager with one QAndAFragment per page type from
 * FragmentTypeManager, plus a floating button that starts asking a question. Asking needs a
 * logged-in forum account, so the button first logs in and, when no forum account exists, opens
 * account settings and resumes from onActivityResult. A view intent may name a start page, applied
 * once the tabs are linked. The shared QAndAViewItemsFactory is cleared when the activity is
 * destroyed.
 */
package com.miui.miuibbs.business.qanda.qandalist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.business.qanda.askquestion.AskQuestionActivity;
import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.qrcode.ScanQrcodeActivity;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;

import java.util.ArrayList;
import java.util.List;

public class QAndAActivity extends SwipeBaseActivity {

    /**
     * Request codes for activities started for a result; of these, onActivityResult handles
     * REQUEST_REPLY_POST.
     */
    public static final int REQUEST_LOGIN_IN = 0x02;
    public static final int REQUEST_REPLY_POST = 0x01;

    private static final String TAG = "QAndAActivity";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView tvAddInterest;
    private RelativeLayout rlContainer;
    private FloatingActionButton floatingActionButton;

    /**
     * List order matches pager positions, so page callbacks can index it directly.
     */
    private List<QAndAFragment> mFragmentList = new ArrayList<QAndAFragment>();

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView looks up views, and initView must run before
        // initViewPage uses viewPager and tabLayout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_and_a);
        initActionBar();
        initView();
        initViewPage();
    }

    private void initActionBar() {
        setTitle(getString(R.string.ask_and_answer));
        setIcon(R.drawable.action_bar_back_white);
        setOnHomeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home icon acts as back by invoking the superclass handler directly.
                QAndAActivity.super.onBackPressed();
            }
        });
    }

    private void initView() {
        rlContainer = (RelativeLayout) findViewById(R.id.rlContainer);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tvAddInterest = (TextView) findViewById(R.id.tvAddInterest);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user goes straight to the ask screen; otherwise login runs first and
                // its callback decides where to go.
                if (BbsAccountManager.getInstance(QAndAActivity.this).isLogin()) {
                    jumpAskQuestionActivity();
                } else {
                    BbsAccountManager.getInstance(QAndAActivity.this).loginAccount(QAndAActivity.this, new ConfirmAccountTask.SimpleMyInfoCallback(QAndAActivity.this) {
                                @Override
                                public void onResponseSuccess() {
                                    jumpAskQuestionActivity();
                                }

                                @Override
                                public void onNoAccountForForum() {
                                    // No forum account yet: account settings opens for a result,
                                    // and a RESULT_OK return reopens the ask flow in
                                    // onActivityResult.
                                    startActivityForResult(new Intent(QAndAActivity.this, AccountSettingActivity.class), REQUEST_REPLY_POST);
                                }
                            }
                    );
                    // This click count is recorded only on the not-logged-in path.
                    BBSMiStatInterface.recordCountEvent(Analytics.Category.QA, Analytics.Key.POST_CLICK);
                }
            }
        });
    }

    private void jumpAskQuestionActivity() {
        Intent tIntent = new Intent(QAndAActivity.this, AskQuestionActivity.class);
        tIntent.setAction("ask_new_question");
        startActivity(tIntent);
    }

    private void initViewPage() {
        //get the fragment type from the  {@link FragmentTypeManager}
        for (FragmentTypeManager.FragmentAttributes fragmentAttributes : FragmentTypeManager.getInstance(getApplicationContext()).
                getFragmentTypes()) {
            // One fragment per configured page type, in the manager's order, which also fixes the
            // tab order.
            mFragmentList.add(QAndAFragment.newInstance(fragmentAttributes.mFragmentType));
        }

        viewPager.setAdapter(new QAndAFragmentPagerAdapter(getApplicationContext(), getFragmentManager(), mFragmentList));
        viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // The position indexes mFragmentList directly because the pager adapter was built from
            // that same list.
            @Override
            public void onPageSelected(int position) {
                ((QAndAFragment) mFragmentList.get(position)).setViewCanScrollTop();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Posted so tab setup and start-page selection run later on the UI thread, after onCreate
        // has returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                // Only a VIEW intent carrying a data URI selects a page; the page number parsed
                // from the URI goes to setCurrentItem. Example: a URI yielding 2 opens the third
                // tab, high reward in the manager's order.
                if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
                    viewPager.setCurrentItem(FormatUtil.parseInt(UriUtil.parsePageFromUri(getIntent().getData())));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go to the superclass; a RESULT_OK with an unhandled request
        // code is dropped without calling it.
        if(Activity.RESULT_OK != resultCode){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode){
            case REQUEST_REPLY_POST:
                // Returning from account settings with success resumes the ask flow started by the
                // floating button.
                jumpAskQuestionActivity();
                break;
            default:
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 opens the QR scanner once permission is granted; an empty grant
            // array, as when the request is interrupted, counts as denied and shows a toast naming
            // the camera permission.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent tIntent = new Intent(this, ScanQrcodeActivity.class);
                    startActivity(tIntent);
                } else {
                    String permission = getString(R.string.permission_display_camera);
                    UiUtil.showToast(getString(R.string.permission_denied, permission));
                }
                break;
            default:

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the singleton QAndAViewItemsFactory when this screen is destroyed.
        QAndAViewItemsFactory.getInstance().clear();
    }
}
