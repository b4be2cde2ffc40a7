/*
 * Recommend-page header that holds a search bar, a grid of navigation tabs and a looping,
 * auto-playing banner pager with indicator dots. The views are wired only in onFinishInflate, so
 * the header must come from XML. Callers then pass slides to createBannerImageViews, call initPlay
 * to attach the pager at page 1, and call startPlay to run mTask on mHandler every DELAY_TIME.
 * When there are n > 1 slides the pager holds n+2 pages, with a copy of the last slide at page 0
 * and a copy of the first at page n+1. The page listener and touch listener keep the dots in step,
 * snap the pager off those padding pages, pause and resume playing, and report banner clicks and
 * ad exposure using the AdData given to setAdData.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.constant.Analytics;
import com.miui.miuibbs.fragment.ImageSlidePagerAdapter;
import com.miui.miuibbs.fragment.TabAdapter;
import com.miui.miuibbs.model.AdData;
import com.miui.miuibbs.provider.IndexSlideInfo;
import com.miui.miuibbs.provider.TabInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.utility.AnalyticsWrapper;
import com.miui.miuibbs.utility.ConfigManager;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class RecommendHeaderView extends LinearLayout {
    /**
     * Milliseconds between automatic page advances.
     */
    private static final int DELAY_TIME = 3000;
    private static final int CHECK_TIME = 2000;
    private android.content.Context mContext;
    private LinearLayout llIndicatorContainer;
    private NoScrollGridView gvTabListView;
    /**
     * Number of real slides; the pager holds this many pages plus two padding pages when it is
     * above 1.
     */
    private int mImageCount;
    /**
     * Pager page index, padding pages included, so 1 is the first real slide.
     */
    private int mCurrentPageIndex;
    private boolean mIsAutoPlay;
    private ViewPager viewPager;
    private List<BannerImageView> mImageViews = new ArrayList<BannerImageView>();
    private List<ImageView> mIndicatorImageDots = new ArrayList<ImageView>();
    private List<IndexSlideInfo> mIndexSlideInfos = new ArrayList<IndexSlideInfo>();
    private ImageSlidePagerAdapter mPagerAdapter;
    private TabAdapter mTabAdapter;
    private TextView tvSearchView;
    private AdData mAdData;
    private long mLastAdExposeTime;


    /**
     * Next page is index % (n+1) + 1; with n = 3 it moves 1→2→3→4, and the IDLE snap then turns 4
     * back into 1. A stored index of 0 or n+1 yields 1, so the pager jumps there without animation
     * and the task runs again at once, animating the next slide in. Clearing mIsAutoPlay ends the
     * chain at its next run.
     */
    private final Runnable mTask = new Runnable() {

        @Override
        public void run() {
            if (mIsAutoPlay) {
                mCurrentPageIndex = mCurrentPageIndex % (mImageCount + 1) + 1;
                if (mCurrentPageIndex == 1) {
                    viewPager.setCurrentItem(mCurrentPageIndex, false);
                    mHandler.post(mTask);
                } else {
                    viewPager.setCurrentItem(mCurrentPageIndex);
                    mHandler.postDelayed(mTask, DELAY_TIME);
                }

            }
        }
    };
    private static final int MSG_START_PLAY = 100;
    /**
     * Created with no Looper, so it runs on the thread that built the view; MSG_START_PLAY is how
     * the touch listener resumes play after a finger is lifted.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_START_PLAY) {
                startPlay();
            }
        };
    };

    /**
     * All views and listeners are wired here and not in the constructors, so a header built in
     * code without inflation leaves these fields null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mContext = getContext();
        tvSearchView = (TextView) findViewById(R.id.search_bar);
        tvSearchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BBSMiStatInterface.recordCountEvent(Analytics.Category.SEARCH, Analytics.Key.CLICK_RECOMMEND);
                ActionUtil.viewSearch(mContext);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.image_slide);
        mPagerAdapter = new ImageSlidePagerAdapter(mImageViews);
        llIndicatorContainer = (LinearLayout) findViewById(R.id.image_slide_indicator);
        gvTabListView = (NoScrollGridView) findViewById(R.id.tab_list);
        mTabAdapter = new TabAdapter(mContext);
        gvTabListView.setAdapter(mTabAdapter);
        gvTabListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are checked for null and read as Cursor rows; the analytics key appends
                // "_0" and the position, so position 12 gives "_012".
                if (parent.getAdapter().getItem(position) != null) {
                    BBSMiStatInterface.recordCountEvent(Analytics.Category.NAVIGATION_RECOMMEND, Analytics.Key.CLICK + "_0" + position);
                    TabInfo tabInfo = new TabInfo((Cursor) parent.getAdapter().getItem(position));
                    ActionUtil.viewUrl(mContext, tabInfo.getUrl());
                }
            }
        });
        // Requests focus for the grid whenever it reports that it became visible.
        mOnVisibilityListener = new NoScrollGridView.OnVisibilityListener() {

            @Override
            public void onViewVisiable() {
                gvTabListView.requestFocus();
            }

            @Override
            public void onViewInvisiable() {

            }
        };
        gvTabListView.setVisibilityListener(mOnVisibilityListener);
    }

    /**
     * Null or empty input leaves the current slides untouched. One slide gets one page and no
     * dots; three slides get five pages. The pager is not refreshed here, so initPlay is needed
     * afterwards.
     */
    public void createBannerImageViews(List<IndexSlideInfo> indexSlideInfos) {
        if (indexSlideInfos != null && !indexSlideInfos.isEmpty()) {
            mIndexSlideInfos.clear();
            mIndexSlideInfos.addAll(indexSlideInfos);
            mImageCount = mIndexSlideInfos.size();
            initIndicatorDot();
            addBannerImageViews(mImageCount == 1 ? mImageCount : mImageCount + 2);
        }
    }

    private NoScrollGridView.OnVisibilityListener mOnVisibilityListener;

    /**
     * Dots are built only for more than one slide, one per real slide, with the first one
     * selected.
     */
    private void initIndicatorDot() {
        mIndicatorImageDots.clear();
        llIndicatorContainer.removeAllViews();
        if (mImageCount > 1) {
            for (int i = 0; i < mImageCount; i++) {
                addIndicatorImageView();
            }
            mIndicatorImageDots.get(0).setSelected(true);
        }
    }

    /**
     * Each dot is square, sized by slide_indicator_dot_height, with a left margin for spacing.
     */
    private void addIndicatorImageView() {
        ImageView ivDot = new ImageView(mContext);
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.slide_indicator_dot_height),
                (int) getResources().getDimension(R.dimen.slide_indicator_dot_height));
        tParams.leftMargin = (int) getResources().getDimension(R.dimen.slide_indicator_dot_padding_right);
        ivDot.setImageResource(R.drawable.indicator_dot);
        ivDot.setSelected(false);
        llIndicatorContainer.addView(ivDot, tParams);
        mIndicatorImageDots.add(ivDot);
    }

    /**
     * Stops at the first page whose slide info is null, so later pages are left out.
     */
    private void addBannerImageViews(int count) {
        // count -- 有一头一尾做为循环切换Panner所以需要+2个ImageView
        mImageViews.clear();
        for (int i = 0; i < count; i++) {
            BannerImageView tBannerImageView = getBannerImageView(i);
            if (tBannerImageView == null) {
                break;
            }
            mImageViews.add(tBannerImageView);
        }
    }

    /**
     * The page index is mapped to its slide, so padding pages get a second view of the last or
     * first slide. Clicks on an ad report to the ad tracker through mAdData; other clicks count
     * with the real slide index.
     */
    private BannerImageView getBannerImageView(int position) {
        final BannerImageView bivSlide;
        final int tIndex = getRealPosition(position);
        final IndexSlideInfo tIndexSlideInfo = mIndexSlideInfos.get(tIndex);
        if (tIndexSlideInfo == null) {
            return null;
        } else {
            bivSlide = new BannerImageView(mContext);
        }
        final String tUrl = tIndexSlideInfo.getUrl();
        ImageUtils.loadImage(bivSlide.imageView, tIndexSlideInfo.getImage(), R.drawable.solid_gray_line);
        if (tIndexSlideInfo.isAd()) {
            bivSlide.tvAdHint.setVisibility(View.VISIBLE);
        } else {
            bivSlide.tvAdHint.setVisibility(View.GONE);
        }
        bivSlide.imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tIndexSlideInfo.isAd()) {
                    new AnalyticsWrapper("CLICK", mAdData.getEx(), mAdData.getClickMonitorUrls()).getTracker(mContext);
                } else {
                    BBSMiStatInterface.recordCountEvent(Analytics.Category.BANNER_RECOMMEND, Analytics.Key.CLICK + "_0"
                            + tIndex);
                }
                ActionUtil.viewUrl(mContext, tUrl);
            }
        });
        return bivSlide;
    }

    /**
     * Sets the adapter only once, refreshes it and shows page 1, the first real slide. The page
     * listener is removed before it is added, so repeated calls never register it twice. Pending
     * advances are cancelled, but mIsAutoPlay is left as it was.
     */
    public void initPlay() {
        if (viewPager.getAdapter() != mPagerAdapter) {
            viewPager.setAdapter(mPagerAdapter);
        }
        mPagerAdapter.notifyDataSetChanged();
        viewPager.setFocusable(true);
        viewPager.setCurrentItem(1);
        mCurrentPageIndex = 1;
        viewPager.removeOnPageChangeListener(mPageChangeListener);
        viewPager.addOnPageChangeListener(mPageChangeListener);
        viewPager.setOnTouchListener(this.mOnTouchListener);
        mHandler.removeCallbacks(mTask);
    }

    /**
     * Does nothing while the hosting BbsActivity is paused or when there is only one slide.
     * stopPlay runs first so that only one mTask chain is pending, and the page now shown is
     * checked for ad exposure.
     */
    public void startPlay() {
        if (mContext instanceof BbsActivity) {
            if (((BbsActivity) mContext).isPause()) {
                return;
            }
        }
        if (mImageCount > 1) {
            stopPlay();
            mIsAutoPlay = true;
            mHandler.postDelayed(mTask, DELAY_TIME);
            updateAdExposure(viewPager.getCurrentItem());
        }
    }

    public void stopPlay() {
        mIsAutoPlay = false;
        mHandler.removeCallbacks(mTask);
        mHandler.removeMessages(MSG_START_PLAY);
    }


    /**
     * Reports an ad view at most once per timeout, 1000 ms unless the ad config gives another
     * value. The report is sent only when the header's screen span overlaps its visible rect and
     * the visible height is above half the view height: with a height of 400, 250 visible pixels
     * are reported and 150 are not. The timestamp is updated even when nothing is reported.
     */
    private void updateAdExposure(int position) {
        final IndexSlideInfo tIndexSlideInfo = mIndexSlideInfos.get(getRealPosition(position));
        if (tIndexSlideInfo == null) {
            return;
        }
        long tBannerExposureTimeout = 1000L;
        if (ConfigManager.getInstance(mContext).getAppConfig() != null && ConfigManager.getInstance(mContext).getAppConfig().getAdConfig() != null) {
            tBannerExposureTimeout = ConfigManager.getInstance(getContext()).getAppConfig().getAdConfig()
                    .getBannerExposureTimeout();
        }
        if (tIndexSlideInfo.isAd()
                && System.currentTimeMillis() - this.mLastAdExposeTime > tBannerExposureTimeout) {
            final Rect tVisibleRect = new Rect();
            this.getGlobalVisibleRect(tVisibleRect);
            int tVisibleTop = tVisibleRect.top;
            int tVisibleBottom = tVisibleRect.bottom;
            int[] tLocation = new int[2];
            this.getLocationOnScreen(tLocation);
            int tTop = tLocation[1];
            int tBottom = tTop + this.getHeight();
            if (tTop < tVisibleBottom && tBottom > tVisibleTop && tVisibleBottom - tVisibleTop > this.getHeight() / 2) {
                new AnalyticsWrapper("VIEW", mAdData.getEx(), mAdData.getViewMonitorUrls()).getTracker(mContext);
            }
            this.mLastAdExposeTime = System.currentTimeMillis();
        }
    }

    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // The grandparent pull-to-refresh layout is enabled only while the pager is idle, so
            // horizontal banner drags are not read as pulls.
            if (RecommendHeaderView.this.getParent() != null && RecommendHeaderView.this.getParent().getParent() != null) {
                ((PtrFrameLayout) RecommendHeaderView.this.getParent().getParent()).setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    updateCurrentPage();
                    break;
                // Clearing mIsAutoPlay makes the pending mTask do nothing, and the snap moves the
                // pager off a padding page before the drag goes on.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    mIsAutoPlay = false;
                    updateCurrentPage();
                    BBSMiStatInterface.recordCountEvent(Analytics.Category.BANNER_RECOMMEND, Analytics.Key.SLIDE);
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
                default:
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // The selected dot uses the same mapping as getRealPosition: with 3 slides, page 0 selects
        // dot 2 and page 4 selects dot 0.
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < mIndicatorImageDots.size(); i++) {
                if (i == (mImageCount + position - 1) % mImageCount) {
                    mIndicatorImageDots.get(i).setSelected(true);
                    BBSMiStatInterface.recordCountEvent(Analytics.Category.BANNER_RECOMMEND, Analytics.Key.VIEW + "_0"
                            + i);
                } else {
                    mIndicatorImageDots.get(i).setSelected(false);
                }
            }
            updateAdExposure(position);
        }
    };

    /**
     * Page 0 shows the last slide and page n+1 shows the first, so both are swapped for the real
     * page without animation, which keeps the loop endless in both directions.
     */
    private void updateCurrentPage() {
        mCurrentPageIndex = viewPager.getCurrentItem();
        if (mCurrentPageIndex == 0) { // 第一项为最后一张
            mCurrentPageIndex = mImageCount;
        } else if (mCurrentPageIndex == mImageCount + 1) { // 最后一项为第一张
            mCurrentPageIndex = 1;
        }
        viewPager.setCurrentItem(mCurrentPageIndex, false);
    }

    /**
     * With 3 slides, pages 0,1,2,3,4 map to slides 2,0,1,2,0; with one slide every page maps to 0.
     */
    private int getRealPosition(int position) {
        // 由于首尾Item的存在，实际Panner positon需转换
        return (mImageCount + position - 1) % mImageCount;
    }

    /**
     * A press stops auto play and records the start point. A release within 20 pixels on both axes
     * counts as a tap on the slide given by mCurrentPageIndex. Every release then queues one
     * MSG_START_PLAY to resume playing. Returning false lets the pager still handle the drag.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        private int mXDown, mYDown;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    stopPlay();
                    mXDown = (int) event.getX();
                    mYDown = (int) event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    int xUp = (int) event.getX();
                    int yUp = (int) event.getY();
                    if (Math.abs(mXDown - xUp) < 20 && Math.abs(mYDown - yUp) < 20) { // 认为是点击事件
                        final int index = getRealPosition(mCurrentPageIndex);
                        if (mIndexSlideInfos.get(index).isAd()) {
                            new AnalyticsWrapper("CLICK", mAdData.getEx(), mAdData.getClickMonitorUrls())
                                    .getTracker(mContext);
                        } else {
                            BBSMiStatInterface.recordCountEvent(Analytics.Category.BANNER_RECOMMEND,
                                    Analytics.Key.CLICK + "_0" + index);
                        }
                        ActionUtil.viewUrl(mContext, mIndexSlideInfos.get(index).getUrl());
                    }
                    if (mHandler.hasMessages(MSG_START_PLAY)) {
                        mHandler.removeMessages(MSG_START_PLAY);
            }
            mHandler.sendEmptyMessage(MSG_START_PLAY);
            break;
            default:
                break;
        }
        return false;
    }
    };

    public TabAdapter getTabAdapter() {
        return mTabAdapter;
    }

    /**
     * Every ad slide shares this one AdData for its click and view tracking, so it is needed
     * before an ad banner is clicked or shown.
     */
    public void setAdData(AdData adData) {
        mAdData = adData;
    }

    /**
     * The constructors only call the base class; all wiring waits for onFinishInflate.
     */
    public RecommendHeaderView(Context context) {
        super(context);
    }

    public RecommendHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecommendHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
