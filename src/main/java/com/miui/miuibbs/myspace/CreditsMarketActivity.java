/*
 * Shows the user's credit wealth, two banners and two lists of market entries, and links to
 * missions and prizes. After a login check in onCreate, or a successful account result, loadCookie
 * fetches cookies in a background task whose completion calls getMarketInfo. The reply is parsed
 * into CreditMarketInfo, the banner links are saved for clicks and updateView fills the views.
 * Banner links stay null until a reply arrives, so taps on the banners before that do nothing, and
 * pending banner image loads are cancelled in onDestroy.
 */
package com.miui.miuibbs.myspace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.CreditMarketInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.NoScrollGridView;
import com.miui.miuibbs.widget.NoScrollListView;

import java.util.Map;

public class CreditsMarketActivity extends SwipeBaseActivity implements View.OnClickListener {
    private ActivityListAdapter mActivityListAdapter;
    private ActivityGridAdapter mActivityGridAdapter;
    private NoScrollListView mListView;
    private NoScrollGridView mGridView;
    private TextView mWealthValue;
    private LoadCookieAsyncTask mLoadCookieTask;
    private ImageView leftBanner;
    private ImageView rightBanner;
    private RequestQueue queue;
    /**
     * Banner link targets, replaced on each successful reply and read only by onClick.
     */
    private String mRightBannerUrl;
    private String mLeftBannerUrl;
    /**
     * Null until the cookie task completes; getMarketInfo sends nothing before that.
     */
    private Map<String, String> mCookie;
    @Override
    public String getTag() {
        return "CreditsMarketActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_market);
        queue = ((BbsApplication) getApplicationContext()).getQueue();
        setLeftTitleStyle(R.string.credits_market);
        // text1 and text2 open missions and prizes through onClick, both via the helper that
        // requires login.
        findViewById(android.R.id.text1).setOnClickListener(this);
        findViewById(android.R.id.text2).setOnClickListener(this);
        mWealthValue = (TextView)findViewById(R.id.wealth_value);
        leftBanner = (ImageView)findViewById(R.id.left_banner);
        rightBanner = (ImageView)findViewById(R.id.right_banner);
        leftBanner.setOnClickListener(this);
        rightBanner.setOnClickListener(this);
        mListView = (NoScrollListView)findViewById(android.R.id.list);
        mGridView = (NoScrollGridView)findViewById(R.id.grid_view);
        mActivityListAdapter = new ActivityListAdapter(this);
        mActivityGridAdapter = new ActivityGridAdapter(this);
        mListView.setAdapter(mActivityListAdapter);
        mGridView.setAdapter(mActivityGridAdapter);
        mListView.setFocusable(false);
        mGridView.setFocusable(false);

        // Cookies load only for a logged-in user; otherwise ensureLogin runs first and a failed
        // login closes the screen.
        if (BbsAccountManager.getInstance(this).isLogin()) {
            loadCookie();
        } else {
            Util.ensureLogin(this, new ConfirmAccountTask.SimpleMyInfoCallback(this) {
                @Override
                public void onResponseSuccess() {
                    loadCookie();
                }

                @Override
                public void onLoginFailed(String description) {
                    super.onLoginFailed(description);
                    CreditsMarketActivity.this.finish();
                }
            });
        }
    }

    /**
     * For the account-settings request, RESULT_OK reloads cookies and so refetches the market; any
     * other result closes the screen. Other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IntentExtra.REQUEST_SETIING_ACCOUNT:{
                if (resultCode == RESULT_OK) {
                    loadCookie();
                } else {
                    finish();
                }
            }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels pending banner image loads before the activity is torn down; the null checks
        // cover views that were never looked up.
        if (leftBanner != null) {
            UiUtil.cancelImageLoad(leftBanner);
        }
        if (rightBanner != null) {
            UiUtil.cancelImageLoad(rightBanner);
        }
        super.onDestroy();
    }

    /**
     * On success, parses data a second time into CreditMarketInfo. The banner links are saved even
     * when the activity is no longer usable, but the views are updated only when it is. An empty
     * or unsuccessful reply does nothing, and parse errors are printed and the screen keeps its
     * current content.
     */
    private Response.Listener<String> mCreditMarketListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                    if (baseResponse.isSuccess()) {
                        CreditMarketInfo creditMarketInfo = gson.fromJson(baseResponse.data, CreditMarketInfo.class);
                        mRightBannerUrl = creditMarketInfo.getRightBannerUrl();
                        mLeftBannerUrl = creditMarketInfo.getLeftBannerUrl();
                        if (Util.isActivityAvailable(CreditsMarketActivity.this)) {
                            updateView(creditMarketInfo);
                        }
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Requests the market info with the saved cookies, no query parameters and no error listener.
     */
    private void getMarketInfo() {
        if (mCookie != null) {
            CookieRequest request = new CookieRequest(
                    UriUtil.buildUri(ApiManager.getInstance().getPath(Path.CREDIT_MARKET)).toString(),
                    mCookie,
                    mCreditMarketListener,
                    null);
            queue.add(request);
        }
    }

    /**
     * Replaces the contents of both adapters wholesale rather than merging, shows wealth through
     * String.valueOf and passes the banner placeholder drawable for both banner images.
     */
    private void updateView(CreditMarketInfo creditMarketInfo) {
        mActivityListAdapter.clear();
        mActivityListAdapter.addAll(creditMarketInfo.getEntryList());
        mActivityGridAdapter.clear();
        mActivityGridAdapter.addAll(creditMarketInfo.getEntryGrid());
        mWealthValue.setText(String.valueOf(creditMarketInfo.getWealth()));

        ImageUtils.loadImage(leftBanner, creditMarketInfo.getLeftBannerImg(), R.drawable.market_banner_placeholder);
        ImageUtils.loadImage(rightBanner, creditMarketInfo.getRightBannerImg(), R.drawable.market_banner_placeholder);
    }

    /**
     * Starts a new cookie task only when Util.isAsyncTaskAvailable reports the current one as not
     * available, so repeated calls, as from onCreate and onActivityResult, don't stack tasks. A
     * cancelled task or an unusable activity drops the result; otherwise it becomes mCookie and
     * the market info is fetched.
     */
    private void loadCookie() {
        if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    if (isCancelled() || !Util.isActivityAvailable(CreditsMarketActivity.this))
                        return;
                    // Unchecked cast of the task result to a String-to-String map.
                    mCookie = (Map<String, String>) o;
                    getMarketInfo();
                }
            };
            mLoadCookieTask.execute(this);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.text1: {
                ActionUtil.viewActivityNeedLogin(this, MyMissionActivity.class);
                break;
            }
            case android.R.id.text2: {
                ActionUtil.viewActivityNeedLogin(this, MyPrizeActivity.class);
                break;
            }
            // A banner tap opens its saved link only after a reply has supplied a non-empty one.
            case R.id.left_banner:{
                if (!TextUtils.isEmpty(mLeftBannerUrl)) {
                    ActionUtil.viewUrl(this, mLeftBannerUrl);
                }
                break;
            }
            case R.id.right_banner:{
                if (!TextUtils.isEmpty(mRightBannerUrl)) {
                    ActionUtil.viewUrl(this, mRightBannerUrl);
                }
                break;
            }
            default:
        }
    }

    /**
     * One row per entry with name, instruction, icon and a participate button. The row and the
     * button share one listener that opens the entry's url, so tapping either does the same. The
     * ViewHolder is kept in the row's tag, so a recycled row skips the view lookups.
     */
    public class ActivityListAdapter extends ArrayAdapter<CreditMarketInfo.ActivityEntry> {

        public ActivityListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.list_myspace_item_button_right, parent, false);
            ViewHolder holder;
            if (itemView.getTag() != null) {
                holder = (ViewHolder) itemView.getTag();
            } else {
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            }
            final CreditMarketInfo.ActivityEntry item = getItem(position);

            // Button background and label are the same for every row but are set on each bind.
            holder.button.setBackgroundResource(R.drawable.solid_blue_rectangle);
            holder.button.setText(R.string.participate);
            holder.title.setText(item.getName());
            holder.content.setText(item.getInstruction());
            ImageUtils.loadImage(holder.imageView, item.getIcon(), R.drawable.ic_mission_default);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtil.viewUrl(getContext(), item.getUrl());
                }
            };
            holder.button.setOnClickListener(listener);
            itemView.setOnClickListener(listener);
            return itemView;
        }

        /**
         * Looks up the row's views once, by platform ids in the row layout.
         */
        private class ViewHolder {
            public final TextView title;
            public final TextView content;
            public final ImageView imageView;
            public final Button button;
            public ViewHolder(View inflate) {
                title = (TextView)inflate.findViewById(android.R.id.title);
                content = (TextView)inflate.findViewById(android.R.id.content);
                imageView = (ImageView)inflate.findViewById(android.R.id.icon);
                button = (Button)inflate.findViewById(android.R.id.button1);
            }
        }
    }

    /**
     * One grid cell per entry showing name, cost, status, a cover image and a type label; a tap
     * opens the entry's url. The ViewHolder is kept in the cell's tag, so a recycled cell skips
     * the view lookups.
     */
    public class ActivityGridAdapter extends ArrayAdapter<CreditMarketInfo.ActivityEntry> {

        public ActivityGridAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.credits_market_grid_item_layout, parent, false);
            ViewHolder holder;
            if (itemView.getTag() != null) {
                holder = (ViewHolder) itemView.getTag();
            } else {
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            }
            final CreditMarketInfo.ActivityEntry item = getItem(position);
            holder.title.setText(item.getName());
            holder.content.setText(item.getCost());
            holder.status.setText(item.getStatus());
            // Type 1 gets the green lottery label and type 2 the main-color prize label; only
            // these two types set the label's background, color and text.
            switch (item.getType()) {
                case 1:{
                    holder.type.setBackgroundResource(R.drawable.stroke_green_rectangle);
                    holder.type.setTextColor(getResources().getColor(R.color.rect_color_green));
                    holder.type.setText(R.string.label_lottery);
                }
                    break;
                case 2:{
                    holder.type.setBackgroundResource(R.drawable.stroke_main_rectangle);
                    holder.type.setTextColor(getResources().getColor(R.color.color_main));
                    holder.type.setText(R.string.label_prize);
                }
                    break;
                default:
                    break;
            }
            ImageUtils.loadImage(holder.icon, item.getCover(), R.drawable.market_gridview_item_placeholder);
            // A new listener replaces the old one on every bind, so a recycled cell opens the url
            // of the entry it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtil.viewUrl(getContext(), item.getUrl());
                }
            });
            return itemView;
        }

        private class ViewHolder {
            public final TextView content;
            public final TextView title;
            public final TextView type;
            public final TextView status;
            public final ImageView icon;
            public ViewHolder(View view) {
                title = (TextView)view.findViewById(android.R.id.title);
                // content is read from text2 and type from text1, so the field order doesn't
                // follow the ids.
                content = (TextView)view.findViewById(android.R.id.text2);
                type = (TextView)view.findViewById(android.R.id.text1);
                icon = (ImageView)view.findViewById(android.R.id.icon);
                status = (TextView)view.findViewById(R.id.status);
            }
        }
    }
}
