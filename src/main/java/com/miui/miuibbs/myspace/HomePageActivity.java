/*
 * Shows the profile of the user named by a VIEW intent's URI or by the "uid" extra: name, avatar,
 * credits, group, bio, location and three counters. It also links to that user's forums, two
 * login-gated screens and a private chat. After login is confirmed, loadCookie fetches the session
 * cookie on a background task, getPrizeInfo sends a cookie-bearing user request on the shared
 * Volley queue, and myInfoListener parses the JSON reply into MyInfo and fills the views. The
 * parsed info is kept so the chat button can reuse the username and uid.
 */
package com.miui.miuibbs.myspace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;

import java.util.Map;

/**
 * Display user's info, forum, wealth.
 */
public class HomePageActivity extends SwipeBaseActivity implements View.OnClickListener {

    private TextView mMySignInView;

    private ImageView mMyAvatar;

    private TextView mMyName;

    private TextView mMyCredits;

    private TextView mMyGroup;

    private TextView mSignature;

    private TextView mLocation;

    private View mMyForum;

    private View mMyWealth;

    private View mMyCheckIn;

    private View mPrivateChat;

    private RelativeLayout mMyTopic;

    private View mInfoView;

    private LinearLayout mMyInfoSummary;

    private TextView mForumValue;

    private TextView mForumTitle;

    private TextView mWealthValue;

    private TextView mWealthTitle;

    private TextView mCheckInValue;

    private TextView mCheckInTitle;

    /**
     * Last parsed profile; it stays null until a reply is parsed, and onClick starts no chat until
     * then.
     */
    private MyInfo info;

    private LoadCookieAsyncTask mLoadCookieTask;

    private RequestQueue queue;

    private String uid;

    /**
     * Cookie map from LoadCookieAsyncTask; getPrizeInfo sends nothing while it is null.
     */
    private Map<String, String> mCookie;

    @Override
    public String getTag() {
        return "HomePageActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        setLeftTitleStyle(R.string.title_activity_homepage);

        Intent intent = getIntent();
        // A VIEW intent carries the uid in its data URI; any other intent passes it as the "uid"
        // extra, which may be missing and leave uid null.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uid = UriUtil.parseUidFromUri(intent.getData());
        } else {
            uid = intent.getStringExtra("uid");
        }

        // The queue is taken and the views are bound before loadCookie, because the reply handler
        // sends on this queue and writes straight into these views.
        queue = ((BbsApplication) getApplicationContext()).getQueue();
        initView();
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
                    HomePageActivity.this.finish();
                }
            });
        }
    }

    private void initView() {
        mMySignInView = (TextView) findViewById(R.id.sign_in);
        // The layout also has a sign-in state: the sign-in prompt is hidden and the info block
        // shown, since this screen displays a given user's profile.
        mMySignInView.setVisibility(View.GONE);

        mInfoView = findViewById(R.id.my_info);
        mInfoView.setVisibility(View.VISIBLE);

        mMyForum = findViewById(R.id.my_forum);
        mMyForum.setOnClickListener(this);
        findViewById(android.R.id.icon).setVisibility(View.GONE);
        // The three counter cells reuse the same child ids, title and count, so each is looked up
        // inside its own cell view.
        mForumTitle = (TextView) mMyForum.findViewById(R.id.title);
        mForumTitle.setText(R.string.topic);
        mForumValue = (TextView) mMyForum.findViewById(R.id.count);

        mMyWealth = findViewById(R.id.wealth);
        mMyWealth.setOnClickListener(this);
        mWealthTitle = (TextView) mMyWealth.findViewById(R.id.title);
        mWealthTitle.setText(R.string.wealth);
        mWealthValue = (TextView) mMyWealth.findViewById(R.id.count);

        mMyCheckIn = findViewById(R.id.favourite_topic);
        mMyCheckIn.setOnClickListener(this);
        mCheckInTitle = (TextView) mMyCheckIn.findViewById(R.id.title);
        mCheckInTitle.setText(R.string.check_in);
        mCheckInValue = (TextView) mMyCheckIn.findViewById(R.id.count);

        mMyAvatar = (ImageView) findViewById(R.id.avatar);
        mMyName = (TextView) findViewById(R.id.name);
        mMyCredits = (TextView) findViewById(R.id.credits);
        mMyGroup = (TextView) findViewById(R.id.group_name);
        mSignature = (TextView) findViewById(R.id.content1);
        mLocation = (TextView) findViewById(R.id.content2);
        mPrivateChat = findViewById(R.id.title3);
        mPrivateChat.setOnClickListener(this);

        mMyInfoSummary = (LinearLayout) findViewById(R.id.my_forum_info);

        mMyTopic = (RelativeLayout) findViewById(R.id.my_topic);

        // On the English channel the counter row is hidden and a single topics row takes its
        // place, opening the same forums screen.
        if (Util.isEnglishChannel()) {
            mMyInfoSummary.setVisibility(View.GONE);
            mMyTopic.setVisibility(View.VISIBLE);
            mMyTopic.setOnClickListener(this);
        }
    }

    private void loadCookie() {
        // A new task starts only when Util.isAsyncTaskAvailable reports the stored one as not
        // available, so repeated calls from login callbacks don't stack cookie loads.
        if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    // The result is ignored after cancel or once the activity is no longer
                    // available, so no request is sent for a closed screen.
                    if (!isCancelled() && Util.isActivityAvailable(HomePageActivity.this)) {
                        mCookie = (Map<String, String>) o;
                        getPrizeInfo();
                    }
                }
            };
            mLoadCookieTask.execute(new Activity[]{this});
        }
    }

    private void getPrizeInfo() {
        // Needs both the cookie and a uid; with either missing, no request is sent and the views
        // keep their layout defaults.
        if (mCookie != null && uid != null) {
            Map<String, String> params = UriUtil.queryBuilder()
                    .put("uid", uid)
                    .build();
            // The URL is the KEY_USER API path with the uid added as a query parameter; no error
            // listener is passed, so failures reach no code here.
            queue.add(new CookieRequest(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_USER), params).toString(),
                    mCookie, myInfoListener, null));
        }
    }

    private final Response.Listener<String> myInfoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            // Empty replies are dropped, and JSON that fails to parse shows a toast and closes the
            // screen.
            if (!TextUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    info = gson.fromJson(s, MyInfo.class);
                    updateView(info);
                } catch (JsonParseException e) {
                    UiUtil.showToast(HomePageActivity.this, R.string.message_homepage_failed);
                    finish();
                    e.printStackTrace();
                }
            }
        }
    };

    private void updateView(MyInfo info) {
        // Gson returns null for whitespace-only input, and a null info leaves the views untouched.
        if (info != null) {

            mMyName.setText(info.getUsername());
            mMyCredits.setText(getString(R.string.my_credits, info.getCredits()));
            UiUtil.loadUserAvater(mMyAvatar, info.getUid());
            mForumValue.setText(info.getThreads());
            mWealthValue.setText(info.getExtcredits7());
            mCheckInValue.setText(info.getLxtime());
            mMyGroup.setText(info.getGroup());
            mSignature.setText(TextUtils.isEmpty(info.getBio()) ?
                    getString(R.string.message_empty_homepage) : info.getBio());
            // The location fields differ by channel: residence, city and nationality on the
            // English channel, province, city and district otherwise; an empty result shows the
            // empty-profile message, as an empty bio does.
            if (Util.isEnglishChannel()) {
                String location = FormatUtil.formatLocation(info.getResidence(), info.getCity(), info.getNationality());
                mLocation.setText(TextUtils.isEmpty(location) ? getString(R.string.message_empty_homepage) : location);
            } else {
                String location = FormatUtil.formatLocation(info.getResideProvince(), info.getResideCity(), info.getResideDist());
                mLocation.setText(TextUtils.isEmpty(location) ? getString(R.string.message_empty_homepage) : location);
            }
            // The chat entry is made visible only once a profile has been shown.
            mPrivateChat.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same login-result handling as the onCreate callback: success loads the cookie, and
        // anything else closes the screen.
        switch (requestCode) {
            // login request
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

    @Override
    public void onClick(View v) {
        // The forums and topics rows both open this user's forum screen through
        // ActionUtil.viewHisForum; the wealth and check-in cells open their screens through
        // viewActivityNeedLogin, and chat starts only once info is loaded.
        switch (v.getId()) {
            case R.id.my_forum:
            case R.id.my_topic:
                ActionUtil.viewHisForum(this, uid);
                break;

            case R.id.wealth:
                ActionUtil.viewActivityNeedLogin(this, CreditsMarketActivity.class);
                break;

            case R.id.favourite_topic:
                ActionUtil.viewActivityNeedLogin(this, CheckInActivity.class);
                break;

            case R.id.title3:
                if (info != null) {
                    ActionUtil.startConversation(this, info.getUsername(), info.getUid());
                }
                break;
        }
    }
}
