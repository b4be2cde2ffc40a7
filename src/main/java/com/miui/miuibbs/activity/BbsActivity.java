/*
 * Runs the app's main screen: a three-tab pager (recommend, forum, feedback) shown through
 * TabActionBar, a compose button that appears only on the forum tab, and an action-bar icon that
 * switches between check-in and search. onCreate builds the tabs and listeners, then starts a
 * cursor loader on new messages, whose result swaps the home icon. It routes a search intent only
 * after the views exist. Composing goes through ChooseForumActivity for a result, and
 * onActivityResult inserts the outgoing topic into the forum recommend table. The application is
 * told the screen exists from onCreate until onDestroy.
 */
package com.miui.miuibbs.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.FeedbackEntryFragment;
import com.miui.miuibbs.R;
import com.miui.miuibbs.fragment.ForumFragment;
import com.miui.miuibbs.fragment.RecommendFragment;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.Forum;
import com.miui.miuibbs.provider.ForumRecommendInfo;
import com.miui.miuibbs.provider.TopicDraft;
import com.miui.miuibbs.qrcode.ScanQrcodeActivity;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.TabActionBar;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.market.sdk.XiaomiUpdateListener;

import java.util.concurrent.TimeUnit;

public class BbsActivity extends AppCompatBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {
    private static final String TAG = "BbsActivity";

    /**
     * Loader id passed to initLoader and checked again in onCreateLoader and onLoadFinished to
     * pick the query and the icon update.
     */
    private static final int NEW_MESSAGE_LOADER_ID = 0;

    /**
     * These indexes must match the order in which onCreate adds the three tabs;
     * handleSearchIntent, onPageSelected and onPageScrollStateChanged compare against them.
     */
    private static final int RECOMMEND_FRAGMENT_POSITION = 0;
    private static final int FORUM_FRAGMENT_POSITION = 1;
    private static final int FEEDBACK_FRAGMENT_POSITION = 2;

    /**
     * Compared by exact string against the search intent's data in handleSearchIntent; any other
     * non-empty URI is opened as a link.
     */
    private static final String KEY_FEEDBACK = "feedback";
    private static final String KEY_POST = "post";

    /**
     * Time of the last back press that only showed the exit toast; starting at 0 makes the first
     * press always fall outside the interval.
     */
    private long mLastBackTime = 0;
    private static final long BACK_PRESSED_INTERVAL = TimeUnit.SECONDS.toMillis(2);

    private ViewPager mViewPager;
    private View mContainer;
    private View mBackTopHint;
    private FloatingActionButton mButton;
    private TabActionBar mTabActionBar;

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BbsApplication) getApplication()).setBbsActivityExist(true);

        // Build version check: the English build skips the market update check
        if (!Util.isEnglishChannel()) {
            checkUpdate();
        }

        setContentView(R.layout.activity_bbs);

        ActionBar ab = getSupportActionBar();
        mTabActionBar = new TabActionBar(ab);
        mContainer = findViewById(R.id.container);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // The activity itself listens to page changes, to swap the action icon and show or hide
        // the compose button.
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        FrameLayout fl = ((FrameLayout) mContainer);
        // Inflated without a parent and laid over the container, hidden until a caller fetches it
        // through getBackTopHint.
        mBackTopHint = getLayoutInflater().inflate(R.layout.toast_layout, null);
        fl.addView(mBackTopHint);
        mBackTopHint.setVisibility(View.GONE);
        mTabActionBar.setViewPager(mViewPager);
        mTabActionBar.addFragmentTab(RecommendFragment.TAG, ab.newTab().setText(R.string.recommad_fragment_title), RecommendFragment.class);
        mTabActionBar.addFragmentTab(ForumFragment.TAG, ab.newTab().setText(R.string.forum_fragment_title), ForumFragment.class);
        mTabActionBar.addFragmentTab(FeedbackEntryFragment.TAG, ab.newTab().setText(R.string.feedback_fragment_title), FeedbackEntryFragment.class);
        // Marks the recommend tab as selected at start, since the pager reports no selection for
        // its initial page.
        mTabActionBar.onPageSelected(RECOMMEND_FRAGMENT_POSITION);

        // Default home icon; onLoadFinished switches it to the new-message icon while unread rows
        // exist.
        mTabActionBar.setIcon(R.drawable.ic_user_info);
        mTabActionBar.setOnHomeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BbsActivity.this,
                        MySpaceActivity.class));
            }
        });

        // Initial action for the first tab; onPageSelected later resets the icon and listener on
        // every page change with the same rule.
        if (Util.isEnglishChannel()) {
            mTabActionBar.setImageAction(R.drawable.ic_search);
            mTabActionBar.setOnActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtil.viewSearch(BbsActivity.this);
                }
            });
        } else {
            mTabActionBar.setImageAction(R.drawable.ic_check_in);
            mTabActionBar.setOnActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtil.viewCheckIn(BbsActivity.this);
                }
            });
        }

        mButton = (FloatingActionButton) findViewById(R.id.compose_action_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forum recommend URI goes along as db_uri, the same table onActivityResult
                // inserts into when this request code returns.
                startActivityForResult(new Intent(BbsActivity.this, ChooseForumActivity.class)
                        .putExtra("db_uri", BbsProvider.sForumRecommendUri), IntentExtra.REQUEST_COMPOSE_TOPIC);
            }
        });

        // Starts the new-message query; every load result reaches onLoadFinished, which updates
        // the home icon.
        getLoaderManager().initLoader(NEW_MESSAGE_LOADER_ID, null, this);

        // Runs last because handleSearchIntent needs the pager and compose button already built.
        if (getIntent() != null && Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            handleSearchIntent();
        }
    }

    /**
     * Null or empty data does nothing. "post" moves to the forum tab and clicks compose as a tap
     * would, opening ChooseForumActivity.
     */
    private void handleSearchIntent() {
        Uri uri = getIntent().getData();
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            if (KEY_FEEDBACK.equals(uri.toString())) {
                mViewPager.setCurrentItem(FEEDBACK_FRAGMENT_POSITION);
            } else if (KEY_POST.equals(uri.toString())) {
                mViewPager.setCurrentItem(FORUM_FRAGMENT_POSITION);
                mButton.performClick();
            } else {
                ActionUtil.viewUrl(this, uri.toString());
            }
        }
    }

    private void checkUpdate() {
        // Auto popup is off so this listener alone decides to show the app's own update dialog;
        // every other status is ignored.
        XiaomiUpdateAgent.setUpdateAutoPopup(false);
        XiaomiUpdateAgent.setUpdateListener(new XiaomiUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0: // an update is available
                        UiUtil.showUpdateDialog(BbsActivity.this);
                        break;
                }
            }
        });
        XiaomiUpdateAgent.update(this);
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    public TabActionBar getTabActionBar() {
        return mTabActionBar;
    }

    public View getBackTopHint() {
        return mBackTopHint;
    }

    /**
     * Reports mIsHide from the base activity, so "paused" means whatever that flag tracks.
     */
    public boolean isPause() {
        return mIsHide;
    }

    /**
     * A tap on the draft hint reopens the failed topic draft in ComposeActivity and clears it.
     */
    public void setDraftClick() {
        // The draft is read before it is cleared so the intent still carries it, and the hint is
        // hidden only after the compose screen is started.
        setHintOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicDraft tTopicDraft = PreferencesUtil.restoreTopicDraft(BbsActivity.this);
                startActivity(new Intent(BbsActivity.this, ComposeActivity.class)
                        .setAction("restore_compose_topic")
                        .putExtra("topic_draft", tTopicDraft)
                        .putExtra("db_uri", BbsProvider.sForumRecommendUri));
                PreferencesUtil.clearTopicDraft(BbsActivity.this);
                hideHint();
            }
        });
    }

    /**
     * The compose result that ChooseForumActivity hands on (the draft and its forum's name): the
     * topic being sent shows first in the forum tab, where SyncService marks it sent or failed. The
     * row shows its author, so it needs the signed-in account (as SectionFragment's compose does).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful compose with a signed-in account is recorded; any other result is
        // ignored.
        if (requestCode == IntentExtra.REQUEST_COMPOSE_TOPIC && resultCode == RESULT_OK && BbsAccountManager.getInstance(this).isLogin()) {
            TopicDraft tTopicDraft = data.getParcelableExtra("message");
            ForumRecommendInfo tInfo = ForumRecommendInfo.parseForumRecommendInfo(this, tTopicDraft);
            tInfo.setForum(new Forum(data.getStringExtra("forum"), ""));
            // A styled message is converted to HTML text on the draft.
            if (tTopicDraft.getMessage() instanceof SpannableString) {
                tTopicDraft.setMessage(Html.toHtml((SpannableString) tTopicDraft.getMessage()));
            }
            getContentResolver().insert(BbsProvider.sForumRecommendUri, tInfo.toContentValues());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((BbsApplication) getApplication()).setBbsActivityExist(false);
    }

    @Override
    protected void onSwitchFromBackground() {
        // On return from the background the popup is rebuilt, then shown anchored to the tab
        // container.
        initAdvPopWindow();
        showAdvPopWindow(mContainer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // camera permission request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(BbsActivity.this, ScanQrcodeActivity.class));
                } else {
                    String permissionGroup = getString(R.string.permission_display_camera);
                    UiUtil.showToast(BbsActivity.this, getString(R.string.permission_denied, permissionGroup));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500 ms is
        // 1500 ≤ 2000, so the activity closes; a press at 12500 ms instead gives 2500 > 2000,
        // showing the toast again and restarting the window.
        if (System.currentTimeMillis() - mLastBackTime > BACK_PRESSED_INTERVAL) {
            UiUtil.showToast(this, getString(R.string.ensure_exit));
            mLastBackTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than the new-message loader gets null.
        Loader<Cursor> loader = null;

        switch (id) {
            case NEW_MESSAGE_LOADER_ID:
                // Rows of the message table whose new column equals 1; only their count is used in
                // onLoadFinished.
                loader = new CursorLoader(this, BbsProvider.sBaseMsgUri, null, "new=?", new String[]{String.valueOf(1)}, null);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case NEW_MESSAGE_LOADER_ID:
                // A null cursor or zero rows restores the plain user icon; one or more rows show
                // the new-message icon.
                if (data == null || data.getCount() <= 0) {
                    mTabActionBar.setIcon(R.drawable.ic_user_info);
                } else {
                    mTabActionBar.setIcon(R.drawable.ic_new_msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The cursor is only counted, never kept, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // English builds always show search; others show check-in only on the recommend tab and
        // search elsewhere. The listener is replaced each time and captures this position.
        mTabActionBar.setImageAction(position != RECOMMEND_FRAGMENT_POSITION || Util.isEnglishChannel() ? R.drawable.ic_search : R.drawable.ic_check_in);
        mTabActionBar.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isEnglishChannel()) {
                    ActionUtil.viewSearch(BbsActivity.this);
                } else if (position == RECOMMEND_FRAGMENT_POSITION) {
                    ActionUtil.viewCheckIn(BbsActivity.this);
                } else {
                    ActionUtil.viewSearch(BbsActivity.this);
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            // Dragging hides the button with a fade-out, only when visible, so the animation
            // doesn't replay during one drag.
            case ViewPager.SCROLL_STATE_DRAGGING:
                if (mButton.getVisibility() == View.VISIBLE) {
                    mButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_out));
                    mButton.setVisibility(View.GONE);
                }
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                // When the pager settles, the button fades in only if the forum tab is current; on
                // any other tab it stays hidden. The idle state changes nothing.
                if (FORUM_FRAGMENT_POSITION == mViewPager.getCurrentItem()) {
                    mButton.setVisibility(View.VISIBLE);
                    mButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_in));
                } else {
                    mButton.setVisibility(View.GONE);
                }
                break;
        }
    }
}
