/*
 * Shows one splash advertisement full screen and closes it after a timeout. fetchAdvertisement
 * asks AdManager for ads, and a non-empty JSON reply gives its first element as mAdInfo, which is
 * bound to the image and skip button. showIfAvailable may run before or after that reply: with the
 * ad ready it shows at once, otherwise it leaves isPopupAfterLoad set so the reply handler shows
 * it over the saved view. Each show schedules mAdRunnable to dismiss; dismiss and destory cancel
 * it.
 */
package com.miui.miuibbs.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.miui.miuibbs.R;
import com.miui.miuibbs.model.AdData;
import com.miui.miuibbs.model.SplashAdInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.GsonUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.utility.AdManager;

public class AdvertisePopWindow extends PopupWindow implements ITag {
    public static final String TAG = "AdvertisePopWindow";

    private Context mContext;
    private View mRootView;
    private ImageView mImage;
    private Button mSkip;
    private View mContainerView;
    /**
     * Set by showIfAvailable and cleared by dismiss, so a reply that arrives after a dismiss does
     * not show the window.
     */
    private boolean isPopupAfterLoad = false;
    private SplashAdInfo mAdInfo;
    private Handler mHandler = new Handler();
    private Runnable mAdRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public AdvertisePopWindow(Context context){
        super(context);
        mContext = context;
        mRootView = LayoutInflater.from(context).inflate(R.layout.activity_advertise, null);
        mImage = (ImageView) mRootView.findViewById(R.id.image);
        mSkip = (Button) mRootView.findViewById(R.id.skip);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.popwin_advertise);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        // With clipping off, the full-size window may extend past the screen bounds.
        setClippingEnabled(false);
        setContentView(mRootView);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private void initAdViews(SplashAdInfo adInfo){
        final AdData splashAdData = adInfo.getData();
        mSkip.setVisibility(View.VISIBLE);
        mSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final String landingPageUrl = splashAdData.getLandingPageUrl();
        // The image is clickable only when a landing URL exists; FLAG_ACTIVITY_NEW_TASK lets the
        // view start even when mContext is not an Activity.
        if(!TextUtils.isEmpty(landingPageUrl)){
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtil.viewUrl(mContext, landingPageUrl, Intent.FLAG_ACTIVITY_NEW_TASK);
                    dismiss();
                }
            });
        }
        // Only the first image URL is shown; getImgUrls must not return null here.
        if (splashAdData.getImgUrls().length > 0) {
            ImageUtils.loadImage(mImage, splashAdData.getImgUrls()[0], 0);
        }
    }

    protected void fetchAdvertisement(){
        AdManager.getInstance(mContext).fetchSplashAds(1000,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JsonArray jsonArray = GsonUtil.getJsonArray(response);
                        // A null or empty array leaves mAdInfo null, so a pending showIfAvailable
                        // never displays anything.
                        if (jsonArray != null && jsonArray.size() != 0) {
                            mAdInfo = new Gson().fromJson(
                                    jsonArray.get(0), SplashAdInfo.class);
                            initAdViews(mAdInfo);
                            if (isPopupAfterLoad) {
                                if(mContainerView != null){
                                    showAtLocation(mContainerView, Gravity.CENTER, 0, 0);
                                }
                            }
                        }
                    }
                }, null);
    }

    protected void showIfAvailable(View view) {
        mContainerView = view;
        isPopupAfterLoad = true;
        // Without ad info only the pending flag and container are recorded; the fetch reply shows
        // the window later.
        if (mAdInfo != null) {
            showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // A duration of 0 falls back to 5000 ms, while 3000 closes the ad after 3 s; without ad
        // info or after destory the window closes right after showing.
        if (mHandler != null && mAdInfo != null) {
            mHandler.postDelayed(mAdRunnable, mAdInfo.getDuration()==0? 5000 :mAdInfo.getDuration());
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        isPopupAfterLoad = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mAdRunnable);
        }
        // When the hosting activity is flagged as hidden, the animation style is swapped before
        // closing, changing the exit animation.
        if (mContext instanceof AppCompatBaseActivity && ((AppCompatBaseActivity) mContext).mIsHide) {
            setAnimationStyle(R.style.PopupMenuTextStyle);
        }
        super.dismiss();

    }

    /**
     * After this, mHandler is null, so any later showAtLocation dismisses at once.
     */
    public void destory() {
        mContainerView = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(mAdRunnable);
        }
        mHandler = null;
        mContext = null;
    }
}
