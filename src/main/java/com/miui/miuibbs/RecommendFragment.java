/*
 * Shows the web page for the major index API path in a pull-to-refresh web view inside a
 * BbsActivity tab. onCreate builds the URL and starts a cookie task for it. onCreateView hooks the
 * inner web view to the activity's action bar and back-to-top hint. Loading waits until
 * onActivityCreated, and resume and pause bracket statistics under TAG.
 */
package com.miui.miuibbs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.fragment.WebViewFragment;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.SetCookieAsyncTask;
import com.miui.miuibbs.widget.RefreshWebView;
import com.miui.miuibbs.widget.TabActionBar;

public class RecommendFragment extends WebViewFragment {

    public static final String TAG = RecommendFragment.class.getSimpleName();

    /**
     * Built once in onCreate and read again in onActivityCreated.
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_MAJOR_INDEX))
                .toString();
        // The task runs asynchronously, and the load in onActivityCreated does not wait for it.
        new SetCookieAsyncTask().execute(getActivity(), url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recommend_fragment, container, false);
        // The cast fails with ClassCastException if the host activity is not a BbsActivity.
        BbsActivity activity = (BbsActivity)getActivity();

        // This inherited field must be set here before onActivityCreated calls loadUrl on it.
        mRefreshWebView = (RefreshWebView) view.findViewById(R.id.refresh_widget);
        TabActionBar actionBar = activity.getTabActionBar();
        actionBar.setAnotherViewCanScrollTop(mRefreshWebView.getRefreshableView());
        View backTopHint = activity.getBackTopHint();
        Animation animation = UiUtil.
                getBackTopHintAnimation(activity, backTopHint, "back_top_hint_recommend");
        mRefreshWebView.getRefreshableView().setOnScrollChangedCallback(
                UiUtil.getBackTopWebViewCallback(
                activity, backTopHint, animation, "back_top_hint_recommend"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point onCreateView has assigned mRefreshWebView.
        mRefreshWebView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Takes no page name and ends the page started in onResume.
        BBSMiStatInterface.recordPageEnd();
    }
}
