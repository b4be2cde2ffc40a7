/*
 * Shows one ad in a layout and reports its load, view and click events. update asks AdManager for
 * ads; the listener keeps the first array element's data, records a LOAD event and inflates the
 * matching template, making the view visible and clickable. track is called with a visible screen
 * area and records one VIEW each time the view comes into that area. Template "5.2" ads report
 * through MiStatInterface and other ads through AnalyticsWrapper with monitor URLs. A click opens
 * the ad's action URL, or its landing page if there is none.
 */
package com.miui.miuibbs.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.miui.miuibbs.model.AdData;
import com.miui.miuibbs.model.AdInfo;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.GsonUtil;
import com.miui.miuibbs.utility.AdManager;
import com.miui.miuibbs.utility.AnalyticsWrapper;
import com.miui.miuibbs.utility.Util;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class AdView extends RelativeLayout {
    private AdData mAdInfo;

    /**
     * True while the current exposure has already been recorded; cleared once the view leaves the
     * tracked area, so a later return counts again.
     */
    private boolean AdExposure;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnClickListener mMuiAdClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdInfo == null) {
                return;
            }
            // Template "5.2" is reported as a shop event and sends no monitor URLs.
            if ("5.2".equals(mAdInfo.getTemplate())) {
                MiStatInterface.recordCountEvent("miShop_ad", "CLICK", null);
            } else {
                new AnalyticsWrapper("CLICK", mAdInfo.getEx(), mAdInfo.getClickMonitorUrls()).getTracker(getContext());
            }

            if (mAdInfo != null) {
                // The action URL takes precedence; with neither URL set, the click is only
                // recorded.
                if (mAdInfo.getActionUrl() != null) {
                    ActionUtil.viewUrl(v.getContext(), mAdInfo.getActionUrl(), 0);
                } else if (mAdInfo.getLandingPageUrl() != null) {
                    ActionUtil.viewUrl(v.getContext(), mAdInfo.getLandingPageUrl(), 0);
                }
            }
        }
    };

    private Response.Listener<String> mAdDataListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            JsonArray jsonObject = GsonUtil.getJsonArray(response);
            // An unparsable or empty response leaves any previously loaded ad in place.
            if (jsonObject == null || jsonObject.size() == 0) {
                return;
            }
            Gson gson = new Gson();
            mAdInfo = gson.fromJson(jsonObject.get(0), AdInfo.class).getData();
            // The view's context is cast to Activity, so this view must live in an Activity; the
            // ad is not shown once that activity is finishing or destroyed.
            if (mAdInfo != null && Util.isActivityAvailable((Activity) getContext())) {
                new AnalyticsWrapper("LOAD", mAdInfo.getEx(), null).getTracker(getContext());
                inflateAdView();
            }
        }
    };

    public void update(String type, String tid, String fid) {
        AdManager.getInstance(getContext()).fetchAds(type, tid, fid, mAdDataListener, null);
    }

    /**
     * Lets the owner preset or clear the exposure flag; clearing it allows the next overlap in
     * track to record another VIEW.
     */
    public void setAdExposure(boolean adExposure) {
        AdExposure = adExposure;
    }

    private void inflateAdView() {
        if (mAdInfo != null) {
            AdViewTemplate.inflateAdView(this, mAdInfo);
            setVisibility(View.VISIBLE);
            setOnClickListener(mMuiAdClickListener);
        }
    }

    /**
     * Compares the view's vertical span on screen with the rect; for example, top 900 and height
     * 200 give a span of 900 to 1100, which overlaps a rect from 0 to 1000.
     */
    public void track(Rect rect) {
        if (mAdInfo != null) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            int y = location[1];
            int bb = y + getHeight();

            int bt = rect.top;
            int bb2 = rect.bottom;
            // Records only on the first overlap after a reset, so scrolling within the area does
            // not repeat the VIEW event.
            if (!AdExposure && y < bb2 && bb > bt) {
                AdExposure = true;
                if ("5.2".equals(mAdInfo.getTemplate())) {
                    MiStatInterface.recordCountEvent("miShop_ad", "VIEW", null);
                } else {
                    new AnalyticsWrapper("VIEW", mAdInfo.getEx(),
                            mAdInfo.getViewMonitorUrls()).getTracker(getContext());
                }
            }
            if (AdExposure) {
                // Resets only when the view is fully outside the rect; with the rect above, a top
                // of 1050 clears the flag, while a top of exactly 1000 neither overlaps nor
                // resets.
                if (y > bb2 || bb < bt) {
                    AdExposure = false;
                }
            }
        }
    }
}
