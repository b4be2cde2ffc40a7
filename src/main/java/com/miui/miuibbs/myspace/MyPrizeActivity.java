/*
 * Lists the prizes the signed-in user holds, page by page, in a pull-to-refresh list that asks for
 * more when scrolled to its foot. After login is confirmed, loadCookie fetches the account cookie
 * in an AsyncTask, and only then does getPrizeInfo queue a paged request on the application's
 * Volley queue. mPrizeInfoListener parses the JSON reply with Gson, updates the banner count,
 * hands the prizes to updateView and advances mPage. A pull-to-refresh resets mPage to 0 so that
 * the first page replaces the list. mLoading is shared between the request path and onScrollFoot,
 * so that scrolling to the foot does not start a second request while one is pending.
 */
package com.miui.miuibbs.myspace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.PrizeInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.TitleActionBar;

import java.util.Map;

public class MyPrizeActivity extends SwipeBaseActivity implements View.OnClickListener, IRefreshView.OnRefreshListener, OnScrollEdgeListener {
    private TitleActionBar titleActionBar;
    private TextView mBannerText;
    private RefreshListView mPrizeList;
    private PrizeAdapter mPrizeAdapter;
    private LoadCookieAsyncTask mLoadCookieTask;
    /**
     * Null until the cookie task finishes; getPrizeInfo sends nothing while it is null.
     */
    private Map<String, String> mCookie;
    /**
     * The application-wide Volley queue, fetched once in onCreate.
     */
    private RequestQueue queue;

    /**
     * Next page to request, starting at 0. It rises by one only after a reply with at least one
     * prize, and is reset to 0 by pull-to-refresh. For example, after pages 0 and 1 each return
     * prizes it is 2, and an empty reply then leaves it at 2.
     */
    private volatile int mPage = 0;

    /** True while a page request is pending, so the list foot does not request it again. */
    private boolean mLoading = false;

    @Override
    public String getTag() {
        return "MyPrizeActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_prize);

        setLeftTitleStyle(R.string.my_prize);

        queue = ((BbsApplication) getApplicationContext()).getQueue();

        mBannerText = (TextView) findViewById(android.R.id.text1);
        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
        mPrizeList = (RefreshListView) findViewById(android.R.id.list);

        mPrizeAdapter = new PrizeAdapter(this);
        mPrizeList.getRefreshableView().setAdapter(mPrizeAdapter);
        mPrizeList.getRefreshableView().setEmptyView(findViewById(R.id.empty_view));
        mPrizeList.setRefreshListener(this);
        mPrizeList.setOnScrollEdgeListener(this);
        // The click position is used directly as the adapter index. A prize with a null action URL
        // does nothing when tapped.
        mPrizeList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrizeInfo.Prize prize = mPrizeAdapter.getItem(position);
                String actionUrl = prize.getActionUrl();
                if (actionUrl != null) {
                    ActionUtil.viewUrl(MyPrizeActivity.this, actionUrl);
                }
            }
        });

        // Logged-in users fetch the cookie at once; otherwise ensureLogin runs first, and a failed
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
                public void onLoginFailed(String desc) {
                    super.onLoginFailed(desc);
                    finish();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The account settings screen returns here after a login attempt. RESULT_OK continues
            // with the cookie load, and anything else closes the screen.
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
     * Builds the prize URI with a page parameter taken from mPage and queues a request that
     * carries the cookie. mLoading is set before queuing and cleared by either the success or the
     * error listener.
     */
    private void getPrizeInfo() {
        if (mCookie != null) {
            mLoading = true;
            Map<String, String> params = UriUtil.queryBuilder()
                    .put("page", String.valueOf(mPage)).build();
            queue.add(new CookieRequest(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.PRIZE), params).toString(), mCookie,mPrizeInfoListener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors clear the flag and stop the refresh indicator so the user can
                            // pull again. mPage is left unchanged, so the next request asks for
                            // the same page.
                            mLoading = false;
                            mPrizeList.refreshComplete();
                        }
                    }));
        }
    }

    /**
     * The first page replaces the list and later pages are added to it, then the refresh
     * indicator stops.
     */
    private void updateView(PrizeInfo.Prize[] prizeInfo) {
        if (mPage == 0) {
            mPrizeAdapter.clear();
        }
        mPrizeAdapter.addAll(prizeInfo);
        mPrizeList.refreshComplete();
    }


    private void loadCookie() {
        // A new cookie task is built only when Util.isAsyncTaskAvailable reports false for the
        // current one.
        if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    // A cancelled task, or an activity that fails Util.isActivityAvailable, drops
                    // the result, so no prize request starts.
                    if (isCancelled()) {
                        return;
                    }
                    if (Util.isActivityAvailable(MyPrizeActivity.this)) {
                        // The task's result is taken as the cookie map, and getPrizeInfo then
                        // requests page mPage with it.
                        mCookie = (Map<String, String>) o;
                        getPrizeInfo();
                    }
                }
            };
            mLoadCookieTask.execute(new Activity[]{this});
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 我的任务
            case android.R.id.button1:
                ActionUtil.viewActivityNeedLogin(this, MyMissionActivity.class);
                break;
            // 积分兑换
            case android.R.id.button2:
                ActionUtil.viewActivityNeedLogin(this, CreditsMarketActivity.class);
                break;
        }
    }

    @Override
    public void doRefreshInBackground() {
        mPage = 0;
        getPrizeInfo();
    }

    @Override
    public void onScrollHead() {

    }

    @Override
    public void onScrollFoot() {
        // Reaching the list foot asks for the next page unless a request is still pending.
        if (mLoading) {
            return;
        }
        getPrizeInfo();
    }

    /**
     * Binds each prize to a row showing its name, description and icon.
     */
    public class PrizeAdapter extends ArrayAdapter<PrizeInfo.Prize> {
        public PrizeAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_myspace_item_arrow_right, parent, false);
            }
            PrizeAdapter.ViewHolder holder;
            // The holder is stored in the row's tag on first inflate, so recycled rows skip the
            // findViewById lookups.
            if (v.getTag() != null) {
                holder = (PrizeAdapter.ViewHolder) v.getTag();
            } else {
                holder = new PrizeAdapter.ViewHolder(v);
                v.setTag(holder);
            }

            PrizeInfo.Prize item = getItem(position);
            holder.title.setText(item.getName());
            holder.content.setText(item.getDescription());
            ImageUtils.loadImage(holder.icon, item.getIconUrl(), R.drawable.ic_mission_default);

            return v;
        }

        private class ViewHolder {
            public final TextView title;
            public final TextView content;
            public final ImageView icon;

            public ViewHolder(View view) {
                title = (TextView) view.findViewById(android.R.id.title);
                content = (TextView) view.findViewById(android.R.id.content);
                icon = (ImageView) view.findViewById(android.R.id.icon);
            }
        }

    }

    /**
     * Handles each prize page reply, shared by refresh and foot scrolling.
     */
    private Response.Listener<String> mPrizeInfoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            // The flag is cleared first, so every return path below, including empty bodies and
            // parse errors, lets a later request go out.
            mLoading = false;
            // An empty body, or an activity that fails Util.isActivityAvailable, ends here without
            // touching any view.
            if (StringUtils.isEmpty(s) || !Util.isActivityAvailable(MyPrizeActivity.this)) {
                return;
            }
            try {
                Gson gson = new Gson();
                BaseResponse response = gson.fromJson(s, BaseResponse.class);
                // The outer envelope is parsed first, and only a successful one has its data field
                // parsed again as PrizeInfo.
                if (!response.isSuccess()) {
                    return;
                }

                PrizeInfo prizeInfo = gson.fromJson(response.data, PrizeInfo.class);
                // A count of -1 leaves the banner text as it was.
                if(prizeInfo.getCount() != -1) {
                    mBannerText.setText(getString(R.string.info_prize_status, prizeInfo.getCount()));
                }

                // A non-empty page is shown, then mPage advances and the empty view is hidden. For
                // example, at mPage 0 with 5 prizes, updateView clears the list and adds 5, mPage
                // becomes 1, and the next foot scroll asks for page 1.
                if(prizeInfo.getPrizes() != null && prizeInfo.getPrizes().length > 0){
                    updateView(prizeInfo.getPrizes());
                    mPage ++;
                    mPrizeList.getRefreshableView().getEmptyView().setVisibility(View.GONE);
                }else{
                    // An empty page 0 clears any old items. An empty later page keeps the items
                    // already shown and leaves mPage unchanged. The empty view appears only when
                    // the adapter holds nothing.
                    if (mPage == 0) {
                        mPrizeAdapter.clear();
                    }
                    mPrizeList.refreshComplete();
                    if(mPrizeAdapter.getCount() == 0) {
                        mPrizeList.getRefreshableView().getEmptyView().setVisibility(View.VISIBLE);
                    }
                }
            } catch (JsonParseException e) {
                // Malformed JSON only stops the refresh indicator; the list and mPage stay as they
                // were.
                e.printStackTrace();
                mPrizeList.refreshComplete();
            }
        }
    };
}
