/*
 * Shows the signed-in user's daily check-in card, lets them check in, and lists two rankings in a
 * two-page pager. onCreate builds the views and pop-ups and starts two cursor loaders. It asks
 * SyncService for page 1 of each ranking, then makes sure the user is logged in before loading a
 * cookie. When the cookie task finishes, it stores the cookie and uid and sends a cookie-bearing
 * Volley request for the status. Each successful status or sign response is parsed with Gson into
 * mCheckStatusInfo, sets isChecked, rebuilds both pop-ups and redraws the card. finish hands the
 * latest status back to the caller and opens BbsActivity when none exists.
 */
package com.miui.miuibbs.myspace;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.DoublePagerAdapter;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.provider.AccountInfo;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.CheckRankInfo;
import com.miui.miuibbs.provider.CheckStatusInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.CircleTransform;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.NoScrollGridView;
import com.miui.miuibbs.widget.NoScrollListView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.TabActionBar;

import java.util.Map;

/**
 * Acts as its own listener for several roles. Its onClick serves the two pager titles, the
 * check-in card and the bottom button. The loader callbacks feed both ranking lists. The page
 * listener keeps the title highlight in step with the pager, and the item click listener serves
 * rows in both ranking lists.
 */
public class CheckInActivity extends SwipeBaseActivity implements View.OnClickListener ,
        LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {
    /**
     * These ids serve three uses: they pick the loader in the callbacks, they are sent as "typeid"
     * to SyncService, and they are compared with the pager position in onPageSelected, so page 0
     * must stay the today ranking.
     */
    public static final int RANK_TODAY_LOADER_ID = 0;
    public static final int RANK_TOTAL_LOADER_ID = 1;

    private ViewGroup mCheckInView;
    private TextView mBottomBtn;
    private TextView mRankBefore;
    private TextView mCardText1;
    private TextView mCardText2;
    private ViewStub mCardText3;
    private ImageView mAvatar;
    private CheckInAdapter mCheckInAdapter;
    private NoScrollGridView mWeekGridView;
    private DoublePagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private RefreshListView mRankTodayList;
    private RefreshListView mRankTotalList;
    private CursorLoader mRankTodayLoader;
    private CursorLoader mRankTotalLoader;
    private RankTodayAdapter mRankTodayAdapter;
    private RankTotalAdapter mRankTotalAdapter;
    private PopupWindow mInstPopWindow;
    private View mInstContent;
    private PopupWindow mPrizePopWindow;
    private View mPrizePopView;
    private View mInstPopView;
    private View mPrizeContent;
    private TabActionBar mTabActionBar;
    private View mCardView;

    private Button mPagerTitleOne;
    private Button mPagerTitleTwo;
    /**
     * Last page number requested for each ranking. It is 0 before any request, and both fetch
     * methods pre-increment it, so the first request sends page "1".
     */
    private int mRankTodayPage = 0;
    private int mRankTotalPage = 0;
    private String mUid;
    /**
     * Becomes true when a status response carries checkSign "1" or a sign request succeeds. It
     * decides whether tapping the card signs in or only reopens the prize pop-up, and it is passed
     * to CheckInRecordActivity as the "check" extra.
     */
    private boolean isChecked = false;

    private LoadCookieAsyncTask mLoadCookieTask;
    /**
     * Stays null until the cookie task finishes. getCheckInfo and doSign send nothing while it is
     * null, so tapping the card before then has no effect.
     */
    private Map<String, String> mCookie;
    /**
     * Latest parsed status, null until the first successful response. updateView and the pop-ups
     * read it, and finish returns it to the caller as the "check" extra.
     */
    private CheckStatusInfo mCheckStatusInfo;

    private RequestQueue queue;

    /**
     * Pull-to-refresh on the today list restarts that ranking at page 1 through
     * refetchCheckRankInfo.
     */
    private IRefreshView.OnRefreshListener mRankTodayRefreshListener = new IRefreshView.OnRefreshListener() {
        @Override
        public void doRefreshInBackground() {
            refetchCheckRankInfo(RANK_TODAY_LOADER_ID);
        }
    };
    /**
     * Reaching the bottom of the today list requests the next page; reaching the top does nothing.
     */
    private OnScrollEdgeListener mRankTodayScrollListener = new OnScrollEdgeListener() {
        @Override
        public void onScrollHead() {

        }

        @Override
        public void onScrollFoot() {
            fetchCheckRankInfo(RANK_TODAY_LOADER_ID);
        }
    };

    /**
     * Pull-to-refresh on the total list restarts that ranking at page 1.
     */
    private IRefreshView.OnRefreshListener mRankTotalRefreshListener = new IRefreshView.OnRefreshListener() {
        @Override
        public void doRefreshInBackground() {
            refetchCheckRankInfo(RANK_TOTAL_LOADER_ID);
        }
    };
    /**
     * Reaching the bottom of the total list requests its next page.
     */
    private OnScrollEdgeListener mRankTotalScrollListener = new OnScrollEdgeListener() {
        @Override
        public void onScrollHead() {

        }

        @Override
        public void onScrollFoot() {
            fetchCheckRankInfo(RANK_TOTAL_LOADER_ID);
        }
    };

    /**
     * Handles the status reply. An empty body is ignored. Otherwise the body is parsed as a
     * BaseResponse, and only on success is its data parsed again into CheckStatusInfo. The pop-ups
     * and card are touched only while the activity is still available, because the reply can
     * arrive after the screen has closed.
     */
    private Response.Listener<String> mCheckInfoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            if (!TextUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse tResponse = gson.fromJson(s, BaseResponse.class);
                    if (tResponse.isSuccess()) {
                        mCheckStatusInfo = gson.fromJson(tResponse.data, CheckStatusInfo.class);
                        isChecked = mCheckStatusInfo.getCheckSign().equals("1");
                        if (Util.isActivityAvailable(CheckInActivity.this)) {
                            initPopWindows(mCheckStatusInfo);
                            updateView(mCheckStatusInfo);
                        }
                    }
                } catch (JsonParseException e) {
                    // A malformed reply disables the card view, so it cannot start the check-in
                    // flow from stale or missing data.
                    mCheckInView.setEnabled(false);
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles the reply to a check-in request. The sign flag is forced to "1" locally, whatever
     * the returned data holds, and the time is saved. The pop-ups are then rebuilt before the
     * prize window is shown, so the window and its animated content carry the new award and rank.
     * The card is redrawn last.
     */
    private Response.Listener<String> mDoSignListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            if (!TextUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse tResponse = gson.fromJson(s, BaseResponse.class);
                    if (tResponse.isSuccess()) {
                        mCheckStatusInfo = gson.fromJson(tResponse.data, CheckStatusInfo.class);
                        mCheckStatusInfo.setCheckSign("1");
                        isChecked = true;
                        // Stores the wall-clock time of this successful check-in under the
                        // "check_in_time" preference.
                        PreferencesUtil.putLong(CheckInActivity.this, "check_in_time", System.currentTimeMillis());
                        if (Util.isActivityAvailable(CheckInActivity.this)) {
                            initPopWindows(mCheckStatusInfo);
                            mPrizePopWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                            mPrizeContent.startAnimation(AnimationUtils.loadAnimation(CheckInActivity.this, R.anim.pop_in));
                            updateView(mCheckStatusInfo);
                        }
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public String getTag() {
        return "CheckInActivity";
    }

    /**
     * The order of setup matters. The instruction pop-up is built first, so the bottom button
     * works before any status arrives. The pager lists and adapters exist before the loaders
     * start, because onLoadFinished writes into them. The cookie is loaded only once a login is
     * confirmed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);
        UiUtil.setStatusBarBackground(this, R.color.blue_check_in_bg);

        // The Volley queue comes from the application object and is shared with the rest of the
        // app. getCheckInfo and doSign both add their requests to it.
        queue = ((BbsApplication) getApplicationContext()).getQueue();
        mTabActionBar = new TabActionBar(getSupportActionBar());

        initInstructionPopWindow();
        mCheckInView = (ViewGroup) findViewById(R.id.info_view);
        mBottomBtn = (TextView) findViewById(R.id.bottom_btn);
        mRankBefore = (TextView) findViewById(R.id.rank_before);
        mCardText1 = (TextView) findViewById(R.id.text1);
        mCardText2 = (TextView) findViewById(R.id.text2);
        mCardText3 = (ViewStub) findViewById(R.id.text3);

        mCheckInView.setOnClickListener(this);
        mBottomBtn.setOnClickListener(this);

        mAvatar = (ImageView) findViewById(R.id.my_avatar);
        mWeekGridView = (NoScrollGridView) findViewById(R.id.week_grid);
        // The main card's week grid keeps the connector line after its last day (showLastLine
        // true), unlike the prize pop-up's grid.
        mCheckInAdapter = new CheckInAdapter(this, true);
        mWeekGridView.setAdapter(mCheckInAdapter);
        // A tap on any day opens the check-in record screen for REQUEST_CHECK_IN. If the user is
        // logged out, it first logs in, with the system account when possible and a local account
        // otherwise, and opens the screen only on success. onActivityResult handles what that
        // screen returns.
        mWeekGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (BbsAccountManager.getInstance(CheckInActivity.this).isLogin()) {
                    startActivityForResult(new Intent(CheckInActivity.this, CheckInRecordActivity.class).putExtra("check", isChecked), IntentExtra.REQUEST_CHECK_IN);
                } else {
                    if (BbsAccountManager.getInstance(CheckInActivity.this).canLoginSystemAccount()) {
                        BbsAccountManager.getInstance(CheckInActivity.this).loginSystemAccount(CheckInActivity.this, new ConfirmAccountTask.SimpleMyInfoCallback(CheckInActivity.this){
                            @Override
                            public void onResponseSuccess() {
                                startActivityForResult(new Intent(CheckInActivity.this, CheckInRecordActivity.class).putExtra("check", isChecked), IntentExtra.REQUEST_CHECK_IN);
                            }
                        });
                    } else {
                        BbsAccountManager.getInstance(CheckInActivity.this).loginLocalAccount(CheckInActivity.this, new ConfirmAccountTask.SimpleMyInfoCallback(CheckInActivity.this){
                            @Override
                            public void onResponseSuccess() {
                                startActivityForResult(new Intent(CheckInActivity.this, CheckInRecordActivity.class).putExtra("check", isChecked), IntentExtra.REQUEST_CHECK_IN);
                            }
                        });
                    }
                }
            }
        });

        initViewPager();

        initLoader();

        // When a login is needed and fails, the activity closes. That close still goes through the
        // overridden finish, so the caller receives RESULT_OK with a null status.
        if (BbsAccountManager.getInstance(this).isLogin()) {
            loadCookie();
        } else {
            Util.ensureLogin(this, new ConfirmAccountTask.SimpleMyInfoCallback(this) {
                @Override
                public void onResponseSuccess() {
                    loadCookie();
                }
                @Override
                public void onLoginFailed(String desc) {
                    super.onLoginFailed(desc);
                    CheckInActivity.this.finish();
                }
            });
        }
    }

    /**
     * Registers each ranking loader and immediately sends SyncService a refresh request for page 1
     * of the same ranking. This also resets both page counters.
     */
    private void initLoader() {
        mRankTodayLoader = (CursorLoader) getLoaderManager().initLoader(RANK_TODAY_LOADER_ID, null, this);
        refetchCheckRankInfo(RANK_TODAY_LOADER_ID);
        mRankTotalLoader = (CursorLoader) getLoaderManager().initLoader(RANK_TOTAL_LOADER_ID, null, this);
        refetchCheckRankInfo(RANK_TOTAL_LOADER_ID);
    }

    /**
     * Requests the next page of one ranking without refresh. The counter is incremented before it
     * is sent: if the today counter is 2, "3" is sent and 3 is stored. An unknown type id sends
     * the request with no "page" extra.
     */
    private void fetchCheckRankInfo(int aTypeId) {
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setAction("fetch_check_rank");
        syncIntent.putExtra("typeid", aTypeId);
        syncIntent.putExtra("refresh", false);
        switch (aTypeId) {
            case RANK_TODAY_LOADER_ID:
                syncIntent.putExtra("page", String.valueOf(++mRankTodayPage));
                break;
            case RANK_TOTAL_LOADER_ID:
                syncIntent.putExtra("page", String.valueOf(++mRankTotalPage));
                break;
        }
        startService(syncIntent);
    }

    /**
     * Restarts one ranking: the counter drops to 0 and is incremented, so "1" is sent with refresh
     * true. A later scroll to the foot then asks for "2".
     */
    private void refetchCheckRankInfo(int aTypeId) {
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setAction("fetch_check_rank");
        syncIntent.putExtra("typeid", aTypeId);
        syncIntent.putExtra("refresh", true);
        switch (aTypeId) {
            case RANK_TODAY_LOADER_ID:
                mRankTodayPage = 0;
                syncIntent.putExtra("page", String.valueOf(++mRankTodayPage));
                break;
            case RANK_TOTAL_LOADER_ID:
                mRankTotalPage = 0;
                syncIntent.putExtra("page", String.valueOf(++mRankTotalPage));
                break;
        }
        startService(syncIntent);
    }

    /**
     * Both pages contain a list with the same id, refresh_listview, so each list is looked up
     * inside its own page container. The left title starts activated to match item 0.
     */
    private void initViewPager() {
        mPagerAdapter = new DoublePagerAdapter();

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        mPagerTitleOne = (Button) findViewById(android.R.id.text1);
        mPagerTitleTwo = (Button) findViewById(android.R.id.text2);
        mPagerTitleOne.setText(R.string.title_checkin_viewpager_left);
        mPagerTitleTwo.setText(R.string.title_checkin_viewpager_right);
        mPagerTitleOne.setOnClickListener(this);
        mPagerTitleTwo.setOnClickListener(this);
        mViewPager.setOnPageChangeListener(this);
        mPagerTitleOne.setActivated(true);
        mPagerTitleTwo.setActivated(false);
        mViewPager.setCurrentItem(0);

        mRankTodayList = (RefreshListView) findViewById(R.id.page_one).findViewById(R.id.refresh_listview);
        mRankTotalList = (RefreshListView) findViewById(R.id.page_two).findViewById(R.id.refresh_listview);
        mRankTodayAdapter = new RankTodayAdapter(this);
        mRankTotalAdapter = new RankTotalAdapter(this);
        mRankTodayList.getRefreshableView().setAdapter(mRankTodayAdapter);
        mRankTotalList.getRefreshableView().setAdapter(mRankTotalAdapter);
        // Passing null removes the row dividers from the list.
        mRankTodayList.getRefreshableView().setDivider(null);
        mRankTotalList.getRefreshableView().setDivider(null);
        mRankTodayList.setRefreshListener(mRankTodayRefreshListener);
        mRankTodayList.setOnScrollEdgeListener(mRankTodayScrollListener);
        mRankTotalList.setRefreshListener(mRankTotalRefreshListener);
        mRankTotalList.setOnScrollEdgeListener(mRankTotalScrollListener);
        // Both lists share this activity's onItemClick, which works for either because both
        // adapters hold cursors over CheckRankInfo rows.
        mRankTodayList.getRefreshableView().setOnItemClickListener(this);
        mRankTotalList.getRefreshableView().setOnItemClickListener(this);
    }

    private void initPopWindows(CheckStatusInfo checkStatusInfo) {
        initInstructionPopWindow(checkStatusInfo);
        initPrizePopWindow(checkStatusInfo);
    }

    /**
     * Each call inflates a new view and PopupWindow and replaces the fields. The window is
     * full-screen, focusable, unclipped and tinted. A tap anywhere on its root view dismisses it.
     * Its list always holds the seven fixed rows from addInstInfo.
     */
    private void initInstructionPopWindow() {
        mInstPopView = getLayoutInflater().inflate(R.layout.pop_checkin_instru, null);
        mInstPopWindow = new PopupWindow(mInstPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mInstPopWindow.setFocusable(true);
        mInstPopWindow.setClippingEnabled(false);
        mInstPopWindow.setBackgroundDrawable(getResources().getDrawable(R.color.popup_window_bg));
        mInstContent = mInstPopView.findViewById(R.id.content_window);
        mInstPopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstPopWindow.dismiss();
            }
        });

        NoScrollListView list = (NoScrollListView) mInstPopView.findViewById(R.id.list);
        InstructionAdapter instAdapter = new InstructionAdapter(this);
        list.setAdapter(instAdapter);
        list.setDivider(null);
        instAdapter.addAll(addInstInfo());
    }

    private void initInstructionPopWindow(final CheckStatusInfo info) {
        initInstructionPopWindow();

        TextView bottomBtn = (TextView) mInstPopView.findViewById(R.id.btn_bottom);
        bottomBtn.setText(info.getCopyright().getButton());

        bottomBtn.setVisibility(Util.isEnglishChannel() ? View.INVISIBLE : View.VISIBLE);

        bottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BBSMiStatInterface.recordCountEvent(Analytics.Category.CHECK_IN, Analytics.Key.CHECK_IN_POP_BUTTON_CLICK, null);
                if (!TextUtils.isEmpty(info.getCopyright().getUrl())) {
                    ActionUtil.viewUrl(CheckInActivity.this, info.getCopyright().getUrl());
                }
            }
        });
    }

    /**
     * Builds the prize window shown after a check-in or on a later card tap. It fills in today's
     * rank, the hint text and the bottom button, which follows the same link rule as the
     * instruction window. It also adds a small week grid and picks the award digits and icon.
     */
    private void initPrizePopWindow(final CheckStatusInfo info) {
        mPrizePopView = getLayoutInflater().inflate(R.layout.pop_checkin_prize, null);
        mPrizePopWindow = new PopupWindow(mPrizePopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPrizePopWindow.setFocusable(true);
        mPrizePopWindow.setClippingEnabled(false);
        mPrizePopWindow.setBackgroundDrawable(getResources().getDrawable(R.color.popup_window_bg));
        mPrizeContent = mPrizePopView.findViewById(R.id.content_window);
        ImageView typeImage = (ImageView) mPrizePopView.findViewById(R.id.prize_class);
        TextView bottomBtn = (TextView) mPrizePopView.findViewById(R.id.btn_bottom);
        TextView prizeHint = (TextView) mPrizePopView.findViewById(R.id.prize_hint);
        TextView rank = (TextView) mPrizePopView.findViewById(R.id.rank);
        mPrizePopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrizePopWindow.dismiss();
            }
        });
        rank.setText(getString(R.string.message_check_in_rank_today, info.getAward().getRank()));
        prizeHint.setText(info.getCopyright().getWord());

        bottomBtn.setVisibility(Util.isEnglishChannel() ? View.INVISIBLE : View.VISIBLE);

        bottomBtn.setText(info.getCopyright().getButton());
        bottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BBSMiStatInterface.recordCountEvent(Analytics.Category.CHECK_IN, Analytics.Key.CHECK_IN_POP_BUTTON_CLICK, null);
                if (!TextUtils.isEmpty(info.getCopyright().getUrl())) {
                    ActionUtil.viewUrl(CheckInActivity.this, info.getCopyright().getUrl());
                }
            }
        });

        NoScrollGridView weekGridView = (NoScrollGridView) mPrizePopView.findViewById(R.id.week_grid);
        CheckInAdapter mCheckInAdapter = new CheckInAdapter(this, false);
        weekGridView.setAdapter(mCheckInAdapter);

        // The pop-up grid shows only the first five week entries, copied from the status array in
        // order.
        CheckStatusInfo.WeekSignInfo[] weekInfos = new CheckStatusInfo.WeekSignInfo[5];
        for (int i = 0; i < 5; i++) {
            weekInfos[i] = info.getWeekSignInfo()[i];
        }
        mCheckInAdapter.addAll(weekInfos);
        // A rich value of "0" means the award is experience. For example, credit "5" gives the
        // digit images for 5 and the experience icon; otherwise the rich amount's digits are shown
        // with the wealth icon.
        if (info.getAward().getRich().equals("0")) {
            setImageNum(FormatUtil.getNumRes(info.getAward().getCredit()));
            typeImage.setImageResource(R.drawable.img_experience);
        } else {
            setImageNum(FormatUtil.getNumRes(info.getAward().getRich()));
            typeImage.setImageResource(R.drawable.img_wealth);
        }
    }

    /**
     * Redraws the action bar and card from a status. The banner shows the wealth total, and its
     * action opens CreditsMarketActivity after a login except on the English channel. The main
     * week grid is cleared and refilled, and the avatar is loaded for mUid, which loadCookie sets
     * before the first status request.
     */
    private void updateView(CheckStatusInfo info) {
        mTabActionBar.setImageText(getString(R.string.message_checkin_banner, info.getRich()));
        mTabActionBar.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.isEnglishChannel()) {
                    ActionUtil.viewActivityNeedLogin(CheckInActivity.this, CreditsMarketActivity.class);
                }
            }
        });
        mCheckInAdapter.clear();
        mCheckInAdapter.addAll(info.getWeekSignInfo());

        UiUtil.loadUserAvater(mAvatar, mUid, false);

        // Before check-in, the rank line uses a plural picked by the parsed rank: rank "12"
        // selects the form for 12 and shows "12". The card invites a check-in and names the wealth
        // award when rich is not "0", or the experience award otherwise. The extra third line
        // stays hidden.
        if (!isChecked) {
            Resources tRes = getResources();
            String tMessageFormat = info.getAward().getRank();
            mRankBefore.setText(tRes.getQuantityString(R.plurals.message_check_in_rank_before,
                    FormatUtil.parseInt(tMessageFormat), tMessageFormat));
            mBottomBtn.setText(R.string.prize_rule);
            mCardText1.setText(R.string.check_in_now);
            if (!info.getAward().getRich().equals("0")) {
                mCardText2.setText(getString(R.string.check_in_now_prize_wealth, info.getAward().getRich()));
            } else {
                mCardText2.setText(getString(R.string.check_in_now_prize_experience, info.getAward().getCredit()));
            }
            dealViewStubVisibility(false);
        } else {
            // After check-in, the same award text goes on both the card and the bottom button. The
            // second line shows the streak with a plural chosen by lxtimes, the rank line shows
            // today's rank, and the third line appears.
            String s;
            if (info.getAward().getRich().equals("0")) {
                s = getString(R.string.num_experience, info.getAward().getCredit());
            } else {
                s = getString(R.string.num_wealth, info.getAward().getRich());
            }
            mCardText1.setText(s);
            mBottomBtn.setText(s);

            Resources tRes = getResources();
            String tMessageCheckInFormat = info.getLxtimes();
            mCardText2.setText(tRes.getQuantityString(R.plurals.message_check_in_last_2,
                    FormatUtil.parseInt(tMessageCheckInFormat), tMessageCheckInFormat));
            mRankBefore.setText(getString(R.string.message_check_in_rank_today, info.getAward().getRank()));

            dealViewStubVisibility(true);
        }
    }

    /**
     * The ViewStub can be inflated only once, so the inflated view is cached in mCardView and
     * later calls only toggle its visibility. Hiding before the first inflation does nothing, so
     * the stub is never inflated just to be hidden.
     */
    private void dealViewStubVisibility(boolean visible) {
        if (visible) {
            if (mCardView == null) {
                mCardView = mCardText3.inflate();
            }
            mCardView.setVisibility(View.VISIBLE);
        } else {
            if (mCardView != null) {
                mCardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a new cookie task only when Util.isAsyncTaskAvailable reports that the current one is
     * not. The result is used only if the task was not cancelled and the activity is still
     * available.
     */
    private void loadCookie() {
        if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    if (!isCancelled()) {
                        if (Util.isActivityAvailable(CheckInActivity.this)) {
                            // The uid is stored before getCheckInfo is called, so the avatar
                            // lookup in updateView has it. If no account info exists, mUid keeps
                            // its previous value.
                            mCookie = (Map<String, String>) o;
                            AccountInfo accountInfo = BbsAccountManager.getInstance(CheckInActivity.this).queryAccountInfo();
                            if (accountInfo != null) {
                                mUid = accountInfo.getUid();
                            }
                            getCheckInfo();
                        }
                    }
                }
            };
            mLoadCookieTask.execute(this);
        }
    }

    /**
     * Builds the status URL from the ApiManager path and an empty query, then sends it with the
     * cookie. No error listener is given, so a failed request leaves the screen unchanged.
     */
    private void getCheckInfo() {
        if (mCookie != null) {
            Map<String, String> params = UriUtil.queryBuilder().build();
            queue.add(new CookieRequest(UriUtil.buildUri(
                    ApiManager.getInstance().getPath(Path.CHECK_IN_STATUS),
                    params).toString(), mCookie,
                    mCheckInfoListener,
                    null));
        }
    }

    /**
     * Sends the check-in request the same way as getCheckInfo, but to the check-in path and with
     * mDoSignListener. Nothing is sent while the cookie is still missing.
     */
    private void doSign() {
        if (mCookie != null) {
            Map<String, String> params = UriUtil.queryBuilder().build();
            queue.add(new CookieRequest(UriUtil.buildUri(
                    ApiManager.getInstance().getPath(Path.KEY_CHECK_IN),
                    params).toString(), mCookie,
                    mDoSignListener,
                    null));

        }
    }

    /**
     * The title buttons only move the pager; the title highlight follows in onPageSelected. A card
     * tap always records the analytics event, then shows the prize window if the user has checked
     * in today or sends a check-in request otherwise. The bottom button always opens the
     * instruction window, in either state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.text1:
                mViewPager.setCurrentItem(0);
                break;
            case android.R.id.text2:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.info_view:
                BBSMiStatInterface.recordCountEvent(Analytics.Category.CHECK_IN, Analytics.Key.CHECK_IN_BUTTON_CLICK, null);
                if (isChecked) {
                    mPrizePopWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    mPrizeContent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_in));
                } else {
                    doSign();
                }
                break;
            case R.id.bottom_btn:
                if (mInstPopWindow != null) {
                    mInstPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    mInstContent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_in));
                }
                break;
        }
    }

    /**
     * Each ranking id maps to a provider URI with no projection, selection or sort order. Any
     * other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case RANK_TODAY_LOADER_ID:
                loader = new CursorLoader(this,
                        BbsProvider.sCheckTodayRankUri,
                        null,
                        null,
                        null,
                        null);
                break;
            case RANK_TOTAL_LOADER_ID:
                loader = new CursorLoader(this,
                        BbsProvider.sCheckTotalRankUri,
                        null,
                        null,
                        null,
                        null);
                break;
        }
        return loader;
    }

    /**
     * changeCursor puts the new cursor into the matching adapter and closes the old one. The
     * list's refresh indicator is then ended, whether the load followed a pull-to-refresh or a
     * next-page request.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> aLoader, Cursor aData) {
        switch (aLoader.getId()) {
            case RANK_TODAY_LOADER_ID:
                mRankTodayAdapter.changeCursor(aData);
                mRankTodayList.refreshComplete();
                break;
            case RANK_TOTAL_LOADER_ID:
                mRankTotalAdapter.changeCursor(aData);
                mRankTotalList.refreshComplete();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * When the record screen returns RESULT_OK with "check" true, a tap on the card is simulated,
     * so it signs in or shows the prize depending on isChecked. For the account settings request,
     * success reloads the cookie and any other result closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IntentExtra.REQUEST_CHECK_IN:
                if (resultCode == RESULT_OK) {
                    if (data.getBooleanExtra("check", false)) {
                        mCheckInView.performClick();
                    }
                }
                break;
            case IntentExtra.REQUEST_SETIING_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    loadCookie();
                } else {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows up to three digit images from FormatUtil.getNumRes. Slots past the array length are
     * hidden: a length of 2 hides prize_num2 and fills prize_num1 and prize_num0. A null or empty
     * array leaves all three views as inflated.
     */
    private void setImageNum(int[] res) {
        if (res == null || res.length == 0) {
            return;
        }
        ImageView prize_num0 = (ImageView) mPrizePopView.findViewById(R.id.prize_num0);
        ImageView prize_num1 = (ImageView) mPrizePopView.findViewById(R.id.prize_num1);
        ImageView prize_num2 = (ImageView) mPrizePopView.findViewById(R.id.prize_num2);
        if (res.length < 3) {
            prize_num2.setVisibility(View.GONE);
        } else {
            prize_num2.setImageResource(res[2]);
        }
        if (res.length < 2) {
            prize_num1.setVisibility(View.GONE);
        } else {
            prize_num1.setImageResource(res[1]);
        }
        if (res.length < 1) {
            prize_num0.setVisibility(View.GONE);
        } else {
            prize_num0.setImageResource(res[0]);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Position 0 activates the left title, and any other position activates the right one.
     */
    @Override
    public void onPageSelected(int position) {
        mPagerTitleOne.setActivated(position == RANK_TODAY_LOADER_ID);
        mPagerTitleTwo.setActivated(position != RANK_TODAY_LOADER_ID);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Renders one day of the week strip and reuses convertView when given. A rich value of "0"
     * shows "+credit" without a crown; otherwise it shows "+rich" with the crown. Signed days get
     * a blue circle with white text. The line after a day turns blue when the next day is signed.
     */
    private class CheckInAdapter extends ArrayAdapter<CheckStatusInfo.WeekSignInfo> {
        private boolean showLastLine = false;

        public CheckInAdapter(Context context, boolean showLastLine) {
            super(context, 0);
            this.showLastLine = showLastLine;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            if (convertView != null) {
                itemView = convertView;
            } else {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_check_in_week, parent, false);
            }

            final CheckStatusInfo.WeekSignInfo info = getItem(position);
            TextView prize = (TextView) itemView.findViewById(R.id.circle_textview);
            ImageView crown = (ImageView) itemView.findViewById(R.id.crown);
            if (info.getRich().equals("0")) {
                prize.setText(getString(R.string.add_num, info.getCredit()));
                crown.setVisibility(View.GONE);
            } else {
                prize.setText(getString(R.string.add_num, info.getRich()));
                crown.setVisibility(View.VISIBLE);
            }
            TextView data = (TextView) itemView.findViewById(R.id.data);
            ImageView line = (ImageView) itemView.findViewById(R.id.line);
            data.setText(info.getDate());
            if (info.getSign().equals("1")) {
                prize.setBackgroundResource(R.drawable.solid_blue_circle);
                prize.setTextColor(getResources().getColor(R.color.white));
            }
            // For sign flags [1,1,0], item 0's line turns blue because item 1 is signed, while
            // item 1's line keeps its default because item 2 is not.
            if (position + 1 < getCount())
                if (getItem(position + 1).getSign().equals("1")) {
                    line.setBackgroundResource(R.drawable.solid_blue_line);
                }
            // Only the last item's line can be hidden, and only in the pop-up grid, where
            // showLastLine is false.
            if (position == getCount() - 1 && !showLastLine) {
                line.setVisibility(View.GONE);
            }
            return itemView;
        }
    }


    /**
     * Renders one row of the instruction list. Position 6, the seventh and last row from
     * addInstInfo, is labelled experience, and every other row is labelled wealth.
     */
    private class InstructionAdapter extends ArrayAdapter<InstructionInfo> {

        public InstructionAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            if (convertView != null) {
                itemView = convertView;
            } else {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_checkin_instruction, parent, false);
            }

            final InstructionInfo info = getItem(position);
            TextView rank = (TextView) itemView.findViewById(R.id.rank);
            ImageView number = (ImageView) itemView.findViewById(R.id.number);
            TextView prize = (TextView) itemView.findViewById(R.id.prize);
            if (position == 6) {
                prize.setText(R.string.experience);
            } else {
                prize.setText(R.string.wealth);
            }
            rank.setText(info.rankRes);
            number.setBackgroundResource(info.prizeRes);
            return itemView;
        }
    }

    /**
     * Pairs each rank description with its award-amount image. The order matters, because
     * InstructionAdapter treats index 6 as the experience row.
     */
    private InstructionInfo[] addInstInfo() {
        InstructionInfo[] instInfos = new InstructionInfo[]{
                new InstructionInfo(R.string.checkin_intr_item_1, R.drawable.num_add_100),
                new InstructionInfo(R.string.checkin_intr_item_2, R.drawable.num_add_50),
                new InstructionInfo(R.string.checkin_intr_item_3, R.drawable.num_add_40),
                new InstructionInfo(R.string.checkin_intr_item_4, R.drawable.num_add_30),
                new InstructionInfo(R.string.checkin_intr_item_5, R.drawable.num_add_20),
                new InstructionInfo(R.string.checkin_intr_item_6, R.drawable.num_add_10),
                new InstructionInfo(R.string.checkin_intr_item_7, R.drawable.num_add_4),
        };

        return instInfos;
    }

    /**
     * Holds one instruction row as a pair of resource ids: the rank text and the prize image.
     */
    private class InstructionInfo {
        public int rankRes;
        public int prizeRes;

        public InstructionInfo(int rankRes, int prizeRes) {
            this.rankRes = rankRes;
            this.prizeRes = prizeRes;
        }
    }

    /**
     * Binds the total ranking rows. newView caches the row's child views in a tagged ViewHolder,
     * and bindView reads a CheckRankInfo from the current cursor row. The shown rank is the cursor
     * position plus one, and the first three are coloured blue.
     */
    private class RankTotalAdapter extends CursorAdapter {

        public RankTotalAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View tItemView = LayoutInflater.from(context).inflate(R.layout.list_check_in_rank_total, parent, false);
            ViewHolder tViewHolder = new ViewHolder();
            tViewHolder.tvRankNum = UiUtil.findTextViewById(tItemView, R.id.rank_num);
            tViewHolder.tvAuthor = UiUtil.findTextViewById(tItemView, R.id.author);
            tViewHolder.tvGroupName = UiUtil.findTextViewById(tItemView, R.id.group_name);
            tViewHolder.tvLxTime = UiUtil.findTextViewById(tItemView, R.id.lxtime);
            tViewHolder.tvNumChange = UiUtil.findTextViewById(tItemView, R.id.num_change);
            tViewHolder.ivArrow = UiUtil.findImageViewById(tItemView, R.id.arrow);
            tViewHolder.ivAuthorAvatar = UiUtil.findImageViewById(tItemView, R.id.author_avatar);
            tItemView.setTag(tViewHolder);
            return tItemView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final CheckRankInfo tItem = new CheckRankInfo(cursor);
            final ViewHolder tHolder = (ViewHolder) view.getTag();
            tHolder.tvRankNum.setText(String.valueOf(cursor.getPosition() + 1));
            if (cursor.getPosition() < 3) {
                tHolder.tvRankNum.setTextColor(getResources().getColor(R.color.blue_check_in_bg));
            } else {
                tHolder.tvRankNum.setTextColor(getResources().getColor(R.color.textColorListSecondary));
            }
            tHolder.tvAuthor.setText(tItem.getName());
            tHolder.tvGroupName.setText(tItem.getGrouptitle());
            tHolder.tvLxTime.setText(getString(R.string.message_check_in_total_days, tItem.getTotaltimes()));

            // A positive offset shows a blue rise with an up arrow. A negative one shows its
            // absolute value with a down arrow, so -3 shows "3". Zero shows the equal text and
            // makes the arrow INVISIBLE, which keeps its space.
            if (tItem.getOffset() > 0) {
                tHolder.tvNumChange.setTextColor(getResources().getColor(R.color.blue_check_in_bg));
                tHolder.tvNumChange.setText(getString(R.string.message_check_in_rank_up, String.valueOf(tItem.getOffset())));
                tHolder.ivArrow.setImageResource(R.drawable.arrow_rank_up);
                tHolder.ivArrow.setVisibility(View.VISIBLE);
            } else if (tItem.getOffset() < 0) {
                tHolder.tvNumChange.setText(getString(R.string.message_check_in_rank_down, String.valueOf(Math.abs(tItem.getOffset()))));
                tHolder.tvNumChange.setTextColor(getResources().getColor(R.color.textColorListSecondary));
                tHolder.ivArrow.setImageResource(R.drawable.arrow_rank_down);
                tHolder.ivArrow.setVisibility(View.VISIBLE);
            } else {
                tHolder.tvNumChange.setText(getString(R.string.message_check_in_rank_equal));
                tHolder.tvNumChange.setTextColor(getResources().getColor(R.color.textColorListSecondary));
                tHolder.ivArrow.setVisibility(View.INVISIBLE);
            }

            // The placeholder is set before the asynchronous load, so a recycled row does not show
            // the previous user's avatar while the new one loads.
            CircleTransform tTransform = new CircleTransform(context);
            tHolder.ivAuthorAvatar.setImageResource(R.drawable.avatar_placeholder);
            ImageUtils.loadTransformImage(tHolder.ivAuthorAvatar, tItem.getAvatar(), R.drawable.avatar_placeholder, tTransform);
        }

        private class ViewHolder {
            private TextView tvRankNum;
            private TextView tvAuthor;
            private TextView tvGroupName;
            private TextView tvLxTime;
            private TextView tvNumChange;
            private ImageView ivArrow;
            private ImageView ivAuthorAvatar;
        }
    }

    /**
     * Binds the today ranking rows with the same numbering and colouring as the total list, plus
     * the streak, wealth and last check-in time. The two badges are chosen by isdouble.
     */
    private class RankTodayAdapter extends CursorAdapter {
        public RankTodayAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View tItemView = LayoutInflater.from(context).inflate(R.layout.list_check_in_rank_today, parent, false);
            ViewHolder tViewHolder = new ViewHolder();
            tViewHolder.tvRankNum = UiUtil.findTextViewById(tItemView, R.id.rank_num);
            tViewHolder.tvAuthor = UiUtil.findTextViewById(tItemView, R.id.author);
            tViewHolder.tvGroupName = UiUtil.findTextViewById(tItemView, R.id.group_name);
            tViewHolder.tvLxTime = UiUtil.findTextViewById(tItemView, R.id.lxtime);
            tViewHolder.tvPrizeNum = UiUtil.findTextViewById(tItemView, R.id.prize_num);
            tViewHolder.tvTiem = UiUtil.findTextViewById(tItemView, R.id.time);
            tViewHolder.tvDoubleText = UiUtil.findTextViewById(tItemView, R.id.double_text);
            tViewHolder.tvExtraText = UiUtil.findTextViewById(tItemView, R.id.extra_text);
            tViewHolder.ivAuthorAvatar = UiUtil.findImageViewById(tItemView, R.id.author_avatar);
            tItemView.setTag(tViewHolder);
            return tItemView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final CheckRankInfo tItem = new CheckRankInfo(cursor);
            final ViewHolder tHolder = (ViewHolder) view.getTag();
            tHolder.tvRankNum.setText(String.valueOf(cursor.getPosition() + 1));
            if (cursor.getPosition() < 3) {
                tHolder.tvRankNum.setTextColor(getResources().getColor(R.color.blue_check_in_bg));
            } else {
                tHolder.tvRankNum.setTextColor(getResources().getColor(R.color.textColorListSecondary));
            }
            tHolder.tvAuthor.setText(tItem.getName());
            tHolder.tvGroupName.setText(tItem.getGrouptitle());
            tHolder.tvLxTime.setText(getString(R.string.message_check_in_last, tItem.getLxtimes()));
            tHolder.tvPrizeNum.setText(getString(R.string.num_wealth, tItem.getRich()));
            tHolder.tvTiem.setText(tItem.getLasttime());

            // "1" hides both badges, "2" shows only the double text, "3" shows only the extra
            // text, and "4" shows both. Any other value leaves the visibility from the row's
            // previous binding.
            switch (tItem.getIsdouble()) {
                case "1":
                    tHolder.tvDoubleText.setVisibility(View.GONE);
                    tHolder.tvExtraText.setVisibility(View.GONE);
                    break;
                case "2":
                    tHolder.tvDoubleText.setVisibility(View.VISIBLE);
                    tHolder.tvExtraText.setVisibility(View.GONE);
                    break;
                case "3":
                    tHolder.tvDoubleText.setVisibility(View.GONE);
                    tHolder.tvExtraText.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    tHolder.tvDoubleText.setVisibility(View.VISIBLE);
                    tHolder.tvExtraText.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            CircleTransform tTransform = new CircleTransform(context);
            tHolder.ivAuthorAvatar.setImageResource(R.drawable.avatar_placeholder);
            ImageUtils.loadTransformImage(tHolder.ivAuthorAvatar, tItem.getAvatar(), R.drawable.avatar_placeholder, tTransform);
        }

        private class ViewHolder {
            private TextView tvRankNum;
            private TextView tvAuthor;
            private TextView tvGroupName;
            private TextView tvLxTime;
            private TextView tvPrizeNum;
            private TextView tvTiem;
            private TextView tvDoubleText;
            private TextView tvExtraText;
            private ImageView ivAuthorAvatar;
        }
    }

    /**
     * Shared by both ranking lists. The adapter item is the cursor moved to the tapped row, which
     * is read into CheckRankInfo to open that user's home page. A null item is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter().getItem(position) != null) {
            CheckRankInfo info = new CheckRankInfo((Cursor) parent.getAdapter().getItem(position));
            ActionUtil.viewHomePage(this, info.getUid());
        }
    }

    /**
     * Every exit path comes through here, including a failed login and the account result. It
     * always sets RESULT_OK with the current status, which may be null. If no BbsActivity exists
     * in the app, one is started in a new task first, so closing this screen returns the user to
     * the main screen.
     */
    @Override
    public void finish() {
        Intent tIntent = new Intent();
        tIntent.putExtra("check", mCheckStatusInfo);
        setResult(RESULT_OK, tIntent);

        BbsApplication tContext = (BbsApplication) getApplicationContext();
        if (tContext.isBbsActivityExist()) {
            super.finish();
        } else {
            Intent tBbsIntent = new Intent(this, BbsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(tBbsIntent);
            super.finish();
        }
    }
}
