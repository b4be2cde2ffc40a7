/*
 * Base for the app's activities: it wraps every layout in a FrameLayout with a floating hint bar
 * on top, keeps a TitleActionBar over the support action bar, pauses and resumes Glide and page
 * statistics with the activity, and decides when a pop ad is shown after the app returns from the
 * background. The static counters are shared by all instances and kept in step by onStart and
 * onStop. onCreate must run before setContentView, which needs the root it creates, and the hint
 * methods only act after setContentView has built the hint bar.
 */
package com.miui.miuibbs.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.miuibbs.R;
import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.Build;
import com.miui.miuibbs.util.CompatUtils;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.AdManager;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.TitleActionBar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class AppCompatBaseActivity extends AppCompatActivity implements ITag {
    /**
     * Created in onCreate around the support action bar; every title and icon setter goes through
     * it.
     */
    private TitleActionBar mTitleActionBar;
    /**
     * Toggled by changeStatusBarAndTitleBarStatus; it starts false, so the first call hides the
     * bars.
     */
    private boolean mIsActionBarHide;
    /**
     * Null until setContentView runs, which is why each hint method checks it or its child views.
     */
    private FrameLayout flFloatingHint;
    private TextView tvFloatingHint;
    private ImageView ivFloatingHint;
    private FrameLayout flContent;

    /**
     * True between onPause and the next onResume.
     */
    protected boolean mIsHide = false;

    /**
     * Subclasses set this false to skip page start and end recording in onResume and onPause.
     */
    protected boolean mRecordedPage = true;

    // Started activities of this kind in the process; back to 0 means the app went to the
    // background.
    private static int sStartedCount = 0;
    /**
     * Set only when the started count drops to 0 outside a configuration change, and cleared on
     * the next start; together with a count of 0 it marks a return from the background rather than
     * a first launch.
     */
    private static boolean sInBackground = false;
    /**
     * Null unless a subclass calls initAdvPopWindow.
     */
    private AdvertisePopWindow mAdvPopWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleActionBar = new TitleActionBar(getSupportActionBar());
        initContentView();

        // The result is not used; the call is made for its effect of opening WelcomeActivity and
        // finishing this activity when needed, and onCreate carries on either way.
        if (needOpenWelcomeActivity()) {
        }
    }

    /**
     * Returns true after launching WelcomeActivity and finishing when a CTA prompt or private
     * protection is required.
     */
    public boolean needOpenWelcomeActivity() {
        if (Util.needCtaPrompt(this) || PrivateManager.needPrivateProtection()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return true;
        }
        return false;
    }

    /**
     * Fits system windows by default; setFitsSystemWindows changes this later.
     */
    private void initContentView() {
        flContent = new FrameLayout(this);
        flContent.setFitsSystemWindows(true);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The page is added first so the hint bar, added after it, draws on top; inflating with a
        // null parent means the page root's own layout attributes are not applied.
        flContent.addView(LayoutInflater.from(this).inflate(layoutResID, null));
        flFloatingHint = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.activity_base, flContent, false);
        flContent.addView(flFloatingHint);
        tvFloatingHint = (TextView) flContent.findViewById(R.id.floating_hint_text);
        ivFloatingHint = (ImageView) flContent.findViewById(R.id.floating_hint_button);
        // By default the close button hides the hint; setHintButtonOnClickListener replaces this.
        ivFloatingHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHint();
            }
        });
        super.setContentView(flContent);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        CompatUtils.initNavigationStyle(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Outside MIUI the context is wrapped by Calligraphy so its font handling applies to
        // inflated views.
        if (!Build.IS_MIUI) {
            newBase = CalligraphyContextWrapper.wrap(newBase);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsHide = false;
        // Glide is paused through the application context in onPause, so the pause is app-wide and
        // is lifted here.
        if (Glide.with(getApplicationContext()).isPaused()) {
            Glide.with(getApplicationContext()).resumeRequests();
        }

        if (mRecordedPage) {
            BBSMiStatInterface.recordPageStart(this, getTag());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A push ad link names the activity that shows the pop ad at once. A link opened with
        // "NOT_SHOW_POP_ADV" shows none on the way back. Both extras count for the first start
        // only.
        Intent intent = getIntent();
        String showAdActivity = intent.getStringExtra("show_ad_activity");
        boolean forceShowAdv = intent.getBooleanExtra("force_show_adv", false);
        intent.removeExtra("show_ad_activity");
        intent.removeExtra("force_show_adv");
        // A forced ad shows only on the activity the link names, even on a first launch. Otherwise
        // it needs no other activity started, a real return from the background, an ad due per
        // AdManager and no opt-out. Example: leaving the app drops the count from 1 to 0 and sets
        // sInBackground; on return onStart sees 0 and true, calls onSwitchFromBackground, then
        // clears the flag and sets the count to 1.
        if (forceShowAdv && getClass().getName().equals(showAdActivity)) {
            onSwitchFromBackground();
        } else if (sStartedCount == 0 && sInBackground && AdManager.getInstance(this).isShowPopAdvNextTime()
                && !"NOT_SHOW_POP_ADV".equals(showAdActivity)) {
            onSwitchFromBackground();
        }
        sInBackground = false;
        sStartedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        sStartedCount--;
        // A configuration change such as rotation stops and restarts the activity without the app
        // leaving, so it must not mark the app as backgrounded.
        if (sStartedCount == 0 && !isChangingConfigurations()) {
            sInBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pop window exists only if initAdvPopWindow ran; it is dismissed and released with
        // the activity.
        if (mAdvPopWindow != null) {
            mAdvPopWindow.dismiss();
            mAdvPopWindow.destory();
        }
    }

    /**
     * Called when the app comes back from the background and a pop ad is due. Subclasses that show
     * the pop ad call initAdvPopWindow and showAdvPopWindow here.
     */
    protected void onSwitchFromBackground() {
    }

    /**
     * Must be called before showAdvPopWindow, which uses mAdvPopWindow without a null check; it
     * creates the window and starts fetching the ad.
     */
    protected void initAdvPopWindow() {
        mAdvPopWindow = new AdvertisePopWindow(this);
        mAdvPopWindow.fetchAdvertisement();
    }

    protected void showAdvPopWindow(View view) {
        mAdvPopWindow.showIfAvailable(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsHide = true;
        // Image requests stay paused app-wide until some activity's onResume resumes them.
        Glide.with(getApplicationContext()).pauseRequests();

        if (mRecordedPage) {
            BBSMiStatInterface.recordPageEnd();
        }
    }

    public TitleActionBar getTitleActionBar() {
        return mTitleActionBar;
    }

    /**
     * set title's left string,style
     *
     * @param titleId
     */
    public void setLeftTitleStyle(int titleId) {
        mTitleActionBar.setLeftTitle(titleId);
        setLeftTitleStyle();
    }

    /**
     * set title's left string,style
     *
     * @param title
     */
    public void setLeftTitleStyle(String title) {
        mTitleActionBar.setLeftTitle(title);
        setLeftTitleStyle();
    }

    /**
     * Applies the shared left-title look: grey text, arrow icon, bottom line, white bar background
     * and light status bar mode; the two overloads set the text first and then call this.
     */
    public void setLeftTitleStyle() {
        mTitleActionBar.setLeftTitleTextColor(R.color.color_black_60);
        mTitleActionBar.setIcon(R.drawable.left_array_normal);
        mTitleActionBar.showBottomLine();
        mTitleActionBar.getActionBarParentLayout().setBackgroundResource(R.color.white);
        UiUtil.setMiuiStatusBarLightMode(getWindow(), true);
    }

    public void setImageActionIcon(int actionIconId) {
        mTitleActionBar.setImageAction(actionIconId);
    }

    public void setLeftTitleText(int titleId) {
        mTitleActionBar.setLeftTitle(titleId);
    }

    public void setLeftTitleText(String title) {
        mTitleActionBar.setLeftTitle(title);
    }

    /**
     * Both setTitle overloads also forward the title to TitleActionBar, so the custom bar and the
     * activity title stay the same.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        mTitleActionBar.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleActionBar.setTitle(title);
    }

    public void setIcon(int titleId) {
        mTitleActionBar.setIcon(titleId);
    }

    public void setOnHomeClickListener(View.OnClickListener listener) {
        mTitleActionBar.setOnHomeClickListener(listener);
    }

    /**
     * Like the other hint setters, this does nothing before setContentView has built the hint bar.
     */
    public void setHintText(CharSequence text) {
        if (tvFloatingHint != null) {
            tvFloatingHint.setText(text);
        }
    }

    public void setHintBackground(Drawable background) {
        if (flFloatingHint != null) {
            flFloatingHint.setBackground(background);
        }
    }

    public void setHintBackgroundColor(int color) {
        if (flFloatingHint != null) {
            flFloatingHint.setBackgroundColor(color);
        }
    }

    public void setHintOnClickListener(View.OnClickListener onClickListener) {
        if (tvFloatingHint != null) {
            tvFloatingHint.setOnClickListener(onClickListener);
        }
    }

    public void setHintButtonOnClickListener(View.OnClickListener onClickListener) {
        if (ivFloatingHint != null) {
            ivFloatingHint.setOnClickListener(onClickListener);
        }
    }

    public void showHint() {
        if (flFloatingHint != null) {
            flFloatingHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the bar out, then re-checks the network when the fade ends; if still offline the bar
     * stays visible, so while disconnected the hint cannot be dismissed.
     */
    public void hideHint() {
        if (flFloatingHint != null) {
            Animation tAnimation = AnimationUtils.loadAnimation(this, R.anim.toast_fade_out);
            tAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    NetWorkStatusManager.getInstance(AppCompatBaseActivity.this).updateIsNetworkConnected();
                    flFloatingHint.setVisibility(NetWorkStatusManager.getInstance(AppCompatBaseActivity.this).isNetworkConnected() ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            flFloatingHint.startAnimation(tAnimation);
        }
    }

    /**
     * Refreshes the network state first, then shows the network hint or hides the bar at once.
     */
    public void updateHintStatusNoAnimation() {
        NetWorkStatusManager.getInstance(this).updateIsNetworkConnected();
        if (NetWorkStatusManager.getInstance(this).isNotNetworkConnected()) {
            showNetWorkHint();
        } else {
            hideHintNoAnimation();
        }
    }

    public void hideHintNoAnimation() {
        if (flFloatingHint != null) {
            flFloatingHint.setVisibility(View.GONE);
        }
    }


    /**
     * Shows a blue bar with the drafts text; the text keeps whatever click listener was set
     * before.
     */
    public void showTopicDraftHint() {
        setHintBackgroundColor(getResources().getColor(R.color.blue));
        setHintText(getString(R.string.topic_drafts_hint));
        showHint();
    }

    /**
     * Tapping the hint text opens the data roaming settings screen.
     */
    public void showNetWorkHint() {
        setHintBackgroundColor(getResources().getColor(R.color.network_hint_bg));
        setHintText(getString(R.string.no_network_hint));
        showHint();
        setHintOnClickListener(null);
        setHintOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(tIntent);
            }
        });

    }


    /**
     * Returns null before setContentView has built the hint bar.
     */
    public String getHintString() {
        if (tvFloatingHint != null) {
            return tvFloatingHint.getText().toString();
        }
        return null;
    }

    /**
     * change StatusBar And TitleBar Status
     */
    public void changeStatusBarAndTitleBarStatus() {
        // Toggles on each call: from the shown state it enters immersive fullscreen and hides the
        // status bar, navigation bar and title bar; the next call shows them again. The stable
        // fullscreen layout flags stay set both times, so content is laid out the same way in
        // either state.
        if (mIsActionBarHide) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getTitleActionBar().show();
        } else {
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getTitleActionBar().hide();
        }
        mIsActionBarHide = !mIsActionBarHide;

    }

    public void setFitsSystemWindows(boolean fitSystemWindows) {
        flContent.setFitsSystemWindows(fitSystemWindows);
    }

    /**
     * Back always finishes at once and skips the framework's default handling, including any
     * fragment back stack.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * With true, back goes through the framework's handling, which can pop the fragment back
     * stack; if that throws IllegalStateException, or with false, the activity simply finishes.
     */
    public void onBackPressed(boolean needToBackStack) {
        if (needToBackStack) {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }
}
