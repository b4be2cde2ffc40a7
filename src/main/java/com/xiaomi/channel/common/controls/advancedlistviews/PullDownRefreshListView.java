/*
 * Turns a ListView into a pull-to-refresh list by adding an inflated header whose container height
 * grows as the finger drags down from the top of the list. dispatchTouchEvent tracks the gesture
 * in shared fields (isDown, mStartY, mCurOffsetY, mCanRefresh) and resizes the header. On release
 * it either starts a RefreshTask or hands off to an OnInterceptListener. A BuncingHandler then
 * replays doAnimation about every 16 ms to shrink the header back. During a refresh the header
 * shrinks only to the trigger threshold, and it fully collapses after setRefreshComplete, which
 * runs when the task finishes or a 3 second timeout fires.
 */
package com.xiaomi.channel.common.controls.advancedlistviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.enbbs.R;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class PullDownRefreshListView extends ListView{
	/**
	 * Frame delay in milliseconds; integer division makes it 16, giving roughly 60 frames per
	 * second.
	 */
	private final int FRAME_DURATION = 1000/60;

	/**
	 * Collapse speed in density-independent pixels per millisecond; init converts it to pixels per
	 * millisecond.
	 */
	private final float MAXIMUM_VELOCITY = 1.5f;

    private static final int MSG_BUNCING_BACK = 0;
    
    private final int REFRESH_TIMEOUT = 3 * 1000;

    private float mMaximumVelocity;

    /**
     * Y of the last ACTION_DOWN; the rotation of the progress bar is driven by the distance moved
     * from here.
     */
    private float mTouchY;

    private boolean isDown = false;

    /**
     * Y where the current pull started, on ACTION_DOWN or on the first qualifying ACTION_MOVE; the
     * header grows by half the distance from here.
     */
    private float mStartY = 0;

    /**
     * Extra header height in pixels above mOriHeight; written by dragging, setRefreshing and
     * doAnimation, and read by the collapse animation.
     */
    private int mCurOffsetY = 0;

    private CharSequence mRefreshingText;

    private CharSequence mPullDownToRefreshText;

    private CharSequence mReleaseText;

    private boolean mIsRefreshing = false;

    private BuncingHandler mHandler = new BuncingHandler(this);

    /**
     * True once the pull has passed mTriggerRefreshThreshold, so releasing will refresh; also
     * guards the header text from being reset on every move.
     */
    private boolean mCanRefresh = false;

    private RotateProgressBar mRotateProg;

    private View mHeader = null;

    private View mContainer = null;

    private ImageView mBkgImgView = null;

    /**
     * Resting height of the header container; every height set on the container is this plus
     * mCurOffsetY.
     */
    private int mOriHeight = 0;

    private int mTriggerRefreshThreshold;

    private Animation mAnimRotate;

    private RefreshTask mRefreshTask;

    /**
     * Cap on total header height; Integer.MAX_VALUE means no cap until setHeaderBackground or
     * setMaxPullDownFromRes sets one.
     */
    private int mMaxHeaderHeight =Integer.MAX_VALUE ;

    /**
     * When false, pressing and dragging are still tracked but a pull never starts.
     */
    private boolean mPullDownEnabled = true;

    /**
     * When false, dispatchTouchEvent skips all pull handling and behaves like a plain ListView.
     */
    private boolean mCanPullDown = true;

    private OnRefreshListener mRefreshListener;

    private OnInterceptListener mInterceptListener;

    /**
     * Y of ACTION_DOWN used only to detect a drag of more than 30 pixels; reset to 0 on up and
     * cancel.
     */
    private float mOffsetY = 0;

    private boolean mIsDragging = false;

    private boolean mIsPressing = false;

    private boolean mEnableSubLine = false;

    public static interface OnRefreshListener {
        /**
         * Called on the UI thread before the background work; returning false skips
         * doRefreshInBackground, and the task then reports true.
         */
        public boolean onBeforeRefresh();

        /**
         * Runs on an AsyncTask worker thread; its result is passed to onPostRefresh.
         */
        public boolean doRefreshInBackground();

        public void onPostRefresh(boolean onBeforeRefreshResult);
        
        /**
         * Called whenever a pull begins, from either ACTION_DOWN or ACTION_MOVE.
         */
        public void onPullDownStarted();
    }

    public static interface OnInterceptListener {
        /**
         * Asked on release of a pull; when it returns true and the pull passed the threshold,
         * onInterceptAnimation replaces the normal refresh and bounce-back.
         */
        public boolean needInterceptAnimation();
        
        public void onInterceptAnimation();
    }

    public void setRefreshListener(OnRefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }
    
    public void setInterceptListener(OnInterceptListener listener) {
        mInterceptListener = listener;
    }
    
    public void setShowRefreshProgress(boolean showing) {
    }
    
    public boolean isRefreshing() {
        return mIsRefreshing;
    }
    
    public boolean isDragging() {
        return mIsDragging;
    }
    
    public boolean isPressing() {
        return mIsPressing;
    }

    public PullDownRefreshListView(Context context) {
        super(context);
        init();
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullDownRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * A refresh starts only when none is running and a listener is set, because the task's
     * background step needs the listener.
     */
    public void doRefresh() {
        if (mIsRefreshing) {
            return;
        }
        if (mRefreshListener != null) {
            mRefreshTask = new RefreshTask();
            mRefreshTask.execute();
        }       
    }
    
    /**
     * Scales the header background to the screen width while keeping its aspect ratio, and makes
     * that height the pull cap. For example, a 720x360 drawable on a 1080 pixel wide screen gives
     * 1080*360/720 = 540. The context must be an Activity, because it is cast to one to read the
     * display metrics.
     */
    public void setHeaderBackground(Drawable background) {
        if (mBkgImgView != null) {
            mBkgImgView.setImageDrawable(background);
            int minWidth = background.getMinimumWidth();
            int minHeight = background.getMinimumHeight();
            if (minWidth > 0) {
                DisplayMetrics metrics = new DisplayMetrics();
                Activity act = (Activity)getContext();
                act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int newHeight = (metrics.widthPixels * minHeight / minWidth);
                
                ViewGroup.LayoutParams params = mBkgImgView.getLayoutParams();
                params.height = newHeight;
                mMaxHeaderHeight = newHeight;
                mBkgImgView.setLayoutParams(params);
            }
        }
    }
    
    public void setOriHeight(int oriHeight) {
        mOriHeight = oriHeight;
        
        // Only the layout params objects are edited here; the new heights appear at the next
        // layout pass.
        ViewGroup.LayoutParams params = findViewById(R.id.pull_header).getLayoutParams();
        params.height = mOriHeight;
        View bkg = mHeader.findViewById(R.id.empty_view);
        params = bkg.getLayoutParams();
        params.height = mOriHeight;
    }
    
    public void setPullDownEnabled(boolean enabled) {
        mPullDownEnabled = enabled;
    }

    public void setPullDownHeaderVisibility(int visible) {
        View containerView = findViewById(R.id.pull_header_container);
        containerView.setVisibility(visible);
    }

    public void setPullDownTextShadow(float radius, float dx, float dy, int color) {
        TextView extHeaderTxt = (TextView)findViewById(R.id.pull_header_txt);
        extHeaderTxt.setShadowLayer(radius, dx, dy, color);
    }

    public void setPullDownTextColor(int color) {
        TextView extHeaderTxt = (TextView)findViewById(R.id.pull_header_txt);
        extHeaderTxt.setTextColor(color);
    }

    public void setPullDownTextSize(int unit, float size) {
        TextView extHeaderTxt = (TextView)findViewById(R.id.pull_header_txt);
        extHeaderTxt.setTextSize(unit, size);
    }

    public void setPullDownText(CharSequence normal, CharSequence pullDown) {
        mPullDownToRefreshText = normal;
        TextView extHeaderTxt = (TextView)findViewById(R.id.pull_header_txt);
        extHeaderTxt.setText(mPullDownToRefreshText);
        mReleaseText = pullDown;
    }

    public void setRefreshingText(CharSequence refreshing) {
        mRefreshingText = refreshing;
    }

    public void setPullDownLine2TextShadow(float radius, float dx, float dy, int color) {
        TextView extHeaderTxtLine2 = (TextView)findViewById(R.id.pull_header_txt_line2);
        extHeaderTxtLine2.setShadowLayer(radius, dx, dy, color);
    }

    public void setPullDownTextColorLine2(int color) {
        TextView extHeaderTxtLine2 = (TextView)findViewById(R.id.pull_header_txt_line2);
        extHeaderTxtLine2.setTextColor(color);
    }

    public void setPullDownLine2Text(CharSequence line2Text) {
        TextView extHeaderTxtLine2 = (TextView)findViewById(R.id.pull_header_txt_line2);
        if (!TextUtils.isEmpty(line2Text)) {
            extHeaderTxtLine2.setVisibility(View.VISIBLE);
            extHeaderTxtLine2.setText(line2Text);
        } else {
            extHeaderTxtLine2.setVisibility(View.GONE);
        }
        if (!mEnableSubLine) {
            extHeaderTxtLine2.setVisibility(View.GONE);
        }
    }
    
    public void setLine2Enabled(boolean enabled) {
        mEnableSubLine = enabled;
    }

    public void setMaxPullDownFromRes(int resId) {
        mMaxHeaderHeight = getResources().getDimensionPixelSize(resId);
    }
    
    /**
     * After this call mContainer is null, so setRefreshComplete and doAnimation return early.
     */
    public void clearPullDownHeader() {
        if (mHeader != null) {
            removeHeaderView(mHeader);
            mHeader = null;
        }
        if (mAnimRotate != null) {
            mAnimRotate.setAnimationListener(null);
            mAnimRotate = null;
        }
        mBkgImgView = null;
        mContainer = null;
    }

    private void init() {
    	
    	// Over-scroll glow is turned off from API 14 on, so the stretching header is the only pull
    	// feedback.
    	if(Build.VERSION.SDK_INT >= 14)
    	{
    		setOverScrollMode(View.OVER_SCROLL_NEVER);
    	}
    	
        // In the layout editor, resource lookups and header inflation are skipped.
        if (!isInEditMode()) {
            float density = getResources().getDisplayMetrics().density;
            // Converted to pixels per millisecond; at density 2 this is 2*1.5+0.5 = 3.5.
            mMaximumVelocity = density * MAXIMUM_VELOCITY + 0.5f;
            mPullDownToRefreshText = getContext().getString(R.string.pull_down_refresh);
            mReleaseText = getContext().getString(R.string.release_to_refresh);
            mTriggerRefreshThreshold = getResources().getDimensionPixelSize(R.dimen.pull_down_refresh_threshold);
            addPullDownHeaderView();
        }
    }

    public void addPullDownHeaderView() {
        mHeader = LayoutInflater.from(getContext()).inflate(R.layout.pull_header, null);
        mContainer = mHeader.findViewById(R.id.pull_header);
        mBkgImgView = (ImageView)mHeader.findViewById(R.id.img_bkg);

        mRotateProg = (RotateProgressBar)mHeader.findViewById(R.id.pull_header_prog);
        addHeaderView(mHeader);
    }

    public void setCanPullDown(boolean can) {
        mCanPullDown = can;
    }
    
    /**
     * Opens the header to its refreshing height. If no pull offset exists, as with a programmatic
     * doRefresh, the pull_down_header_height dimension is used as the offset.
     */
    public void setRefreshing() {
        mIsRefreshing = true;
        ViewGroup.LayoutParams params = mContainer.getLayoutParams();
        if (mCurOffsetY == 0) {
            mCurOffsetY = getContext().getResources().getDimensionPixelSize(R.dimen.pull_down_header_height);
        }
        params.height = mCurOffsetY + mOriHeight;
        mContainer.setLayoutParams(params);
    }
    
    public void setRefreshComplete() {
        mIsRefreshing = false;
        if (mContainer == null) {
            return;
        }
        ViewGroup.LayoutParams params = mContainer.getLayoutParams();
        params.height = mOriHeight + mCurOffsetY;
        mContainer.setLayoutParams(params);
        // Message 0 is MSG_BUNCING_BACK, so this starts the collapse one frame later.
        // mIsRefreshing is already false, so doAnimation will shrink the header all the way to
        // mOriHeight.
        mHandler.sendEmptyMessageDelayed(0, FRAME_DURATION);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mCanPullDown) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mTouchY = mOffsetY = ev.getY();
                mIsPressing = true;
                if (mPullDownEnabled) {
                    mCanRefresh = false;
                    if (!mIsRefreshing) {
                        // Finds the item at the point just below the resting header; 0 (the
                        // header) or -1 (no item) means the list is scrolled to its top, so a pull
                        // may begin.
                        int pos = pointToPosition(getPaddingLeft(), mOriHeight + getPaddingTop());
                        if (pos <= 0) {
                            isDown = true;
                            mStartY = ev.getY();
                            if (mRefreshListener != null) {
                                mRefreshListener.onPullDownStarted();
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                
                // A drag is any vertical move of more than 30 pixels from the down point.
                if (Math.abs(ev.getY() - mOffsetY) > 30) {
                    mIsDragging = true;
                }
                
                if (isDown) {
                    // Passes the upward finger distance since down, which is negative while
                    // pulling down.
                    mRotateProg.setRotate(mTouchY - ev.getY());
                    TextView extHeaderTxt = (TextView)findViewById(R.id.pull_header_txt);
                    float curY = ev.getY();
                    // Movements of 10 pixels or less fall through to normal list handling, so
                    // small jitters still scroll or click.
                    if ((curY - mStartY) > 10) {
                        ViewGroup.LayoutParams params = mContainer.getLayoutParams();
                        // The header grows at half the finger speed; dragging 200 pixels gives an
                        // offset of 100.
                        mCurOffsetY = (int)((curY - mStartY) / 2.0f);
                        if ((mCurOffsetY + mOriHeight) < mMaxHeaderHeight) {
                            params.height = mCurOffsetY + mOriHeight;
                            mContainer.setLayoutParams(params);

                            if (mCurOffsetY >= mTriggerRefreshThreshold) {
                                if(!mCanRefresh) {
                                    extHeaderTxt.setText(mReleaseText);
                                    mCanRefresh= true;
                                }
                            } else {
                                if(mCanRefresh) {
                                    extHeaderTxt.setText(mPullDownToRefreshText);
                                    mCanRefresh = false;
                                }
                            }
                        } else {
                            // Past the cap, the header height is left unchanged but the offset is
                            // clamped, so the collapse starts from the capped height.
                            mCurOffsetY = Math.max(0, mMaxHeaderHeight - mOriHeight);
                        }
                        // The list receives a cancel instead of the move, so it neither scrolls
                        // nor keeps a pressed item while the header is being stretched. True is
                        // returned to consume the event.
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(ev);
                        return true;
                    }
                    break;
                }

                if (mPullDownEnabled) {
                    // A pull can also begin mid-gesture, once the list has been scrolled back so
                    // that the header is fully at the top.
                    if (!isDown && !mIsRefreshing && getFirstVisiblePosition() <= 0) { 
                        if (mHeader.getTop()>= 0) {
                            isDown = true;
                            mStartY = ev.getY();
                            mCanRefresh = false;
                            if (mRefreshListener != null) {
                                mRefreshListener.onPullDownStarted();
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mIsDragging = false;
                mIsPressing = false;
                mOffsetY = 0;
                // A cancelled gesture collapses any pull without refreshing.
                onViewHide();
                break;
            }
            case MotionEvent.ACTION_UP: {
                mIsDragging = false;
                mIsPressing = false;
                mOffsetY = 0;
                if (isDown) {
                    // With an intercepting listener and a pull past the threshold, isDown stays
                    // true and no bounce-back is posted; the listener takes over the header.
                    if (mInterceptListener != null && mInterceptListener.needInterceptAnimation()) {
                        if (mCanRefresh) {
                            mInterceptListener.onInterceptAnimation();
                        } else {
                            mHandler.sendEmptyMessage(MSG_BUNCING_BACK);
                            isDown = false;
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_BUNCING_BACK);
                        if (mCanRefresh) {
                            doRefresh();
                            // Guarantees that the header collapses after 3 seconds even if the
                            // task has not finished. onPostExecute removes this callback when a
                            // listener is set.
                            postDelayed(mOnTimeoutTask, REFRESH_TIMEOUT);
                        }
                        isDown = false;
                    }
                }
                break;
            }
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
    
	/**
	 * Ends the refresh state and collapses the header when REFRESH_TIMEOUT elapses.
	 */
	private final Runnable mOnTimeoutTask = new Runnable() {

        @Override
        public void run() {
            setRefreshComplete();
        }
    };
	
	/**
	 * Collapses the header only if a pull is in progress, and always clears the pull flag.
	 */
	public void onViewHide() {
        if (isDown) {
            mHandler.sendEmptyMessage(MSG_BUNCING_BACK);
        }
        isDown = false;
    }

    public void resume() {
        onViewHide();
        doRefresh();
    }

    /**
     * Runs one collapse frame. The offset drops by velocity*16 ms per frame, truncated to int, and
     * the step re-posts itself until a stop condition is met. At 3.5 px/ms a refreshing header
     * loses 56 pixels per frame and an idle one loses 28. While refreshing, the header stops at
     * the trigger threshold and stays open; otherwise it stops at 0, resets the text and stops the
     * spinner.
     */
    private void doAnimation() {
        if (mContainer == null) {
            return;
        }
        ViewGroup.LayoutParams params = mContainer.getLayoutParams();
        if (mCurOffsetY >= 0) {
            float velocity = mIsRefreshing ? mMaximumVelocity : mMaximumVelocity / 2.0f;

            mCurOffsetY -= (velocity * FRAME_DURATION);

            // If a refresh starts with the offset already below the threshold, this step snaps the
            // header up to the threshold height.
            if (mIsRefreshing && mCurOffsetY <= mTriggerRefreshThreshold) {
                mCurOffsetY = mTriggerRefreshThreshold;
                params.height = mCurOffsetY + mOriHeight;
                mContainer.setLayoutParams(params);
                mHandler.removeMessages(MSG_BUNCING_BACK);
                return;
            }

            if (mCurOffsetY <= 0) {
                mCurOffsetY = 0;
                params.height = mCurOffsetY + mOriHeight;
                mContainer.setLayoutParams(params);
                mHandler.removeMessages(MSG_BUNCING_BACK);
                TextView extHeaderTxt = (TextView)findViewById(R.id.pull_header_txt);
                extHeaderTxt.setText(mPullDownToRefreshText);
                mRotateProg.setIndeterminate(false);
                return;
            }
            params.height = mCurOffsetY + mOriHeight;
            mContainer.setLayoutParams(params);
        }
        // A negative offset skips the resize, but the next frame is still scheduled.
        mHandler.sendEmptyMessageDelayed(MSG_BUNCING_BACK, FRAME_DURATION);
    }

    /**
     * Drives doAnimation from the main looper. It holds the list only weakly, so delayed frames do
     * not keep a discarded view alive; once the view is collected, messages are ignored.
     */
    private static final class BuncingHandler extends Handler {

        private WeakReference<PullDownRefreshListView> mReference;

        public BuncingHandler(PullDownRefreshListView listView) {
            mReference = new WeakReference<PullDownRefreshListView>(listView);
        }

        @Override
        public void handleMessage(Message msg) {
            PullDownRefreshListView listView = mReference.get();
            if (listView != null) {
                switch (msg.what) {
                    case MSG_BUNCING_BACK: {
                        listView.doAnimation();
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Runs one refresh. Header setup and onBeforeRefresh happen on the UI thread, the listener's
     * background work runs on a worker thread, and the result is delivered back on the UI thread.
     * Every ending, including cancellation, calls setRefreshComplete so that the header collapses.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        private boolean taskCancelled = false;

        @Override
        protected void onPreExecute() {
            // setRefreshing is called below and marks the list as refreshing, so a second task
            // started meanwhile is flagged as cancelled here.
            if (mIsRefreshing) {
                taskCancelled = true;
            } else {
                TextView extHeaderTxt = (TextView)findViewById(R.id.pull_header_txt);
                if (!TextUtils.isEmpty(mRefreshingText)) {
                    extHeaderTxt.setText(mRefreshingText);
                } else {
                    extHeaderTxt.setText(R.string.background_loading);
                }
                mRotateProg.setIndeterminate(true);
                setRefreshing();

                if (mRefreshListener != null) {
                    taskCancelled = !mRefreshListener.onBeforeRefresh();
                }
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (taskCancelled) {
                // A task that was skipped reports true without calling the listener.
                return true;
            }

            if (mRefreshListener != null) {
                return mRefreshListener.doRefreshInBackground();
            } else {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setRefreshComplete();
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            setRefreshComplete();
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	
        	if(mRefreshListener != null)
        	{
        		// The pending timeout is removed so that it cannot end a later refresh early;
        		// without a listener, it still fires after 3 seconds.
        		removeCallbacks(mOnTimeoutTask);
        		mRefreshListener.onPostRefresh(result);
        	}
            setRefreshComplete();

            super.onPostExecute(result);
        }
    }
}
