/*
 * Hosts a pull-to-refresh web view in a fragment whose view must contain refresh_widget and the
 * standard empty view. The page reloads when the empty view is tapped, or when the network comes
 * back while nothing is shown. The connectivity receiver is registered in onStart and unregistered
 * in onStop, so those two calls must stay paired. Pause and resume are forwarded to the inner
 * view, and onDestroy releases it.
 */
package com.miui.miuibbs.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.utility.ConnectivityReceiver;
import com.miui.miuibbs.widget.BaseWebViewClient;
import com.miui.miuibbs.widget.RefreshWebView;
import com.miui.miuibbs.widget.TitleActionBar;

public class WebViewFragment extends Fragment {
    protected RefreshWebView mRefreshWebView;
    private View emptyView;

    /**
     * Reloads only when the view is empty, so a reconnect does not replace a page that has already
     * loaded.
     */
    private ConnectivityReceiver.Listener mListener = new ConnectivityReceiver.Listener() {
        @Override
        public void onNetworkConnected() {
            if (mRefreshWebView.isEmpty()) {
                mRefreshWebView.reload();
            }
        }

        @Override
        public void onNetworkDisconnected() {

        }
    };
    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver(getActivity(), mListener);


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRefreshWebView = (RefreshWebView) view.findViewById(R.id.refresh_widget);
        // Enables pull-to-refresh on the widget.
        mRefreshWebView.setRefreshable(true);
        mRefreshWebView.setWebViewClient(new BaseWebViewClient());

        // init emptyView
        emptyView = view.findViewById(android.R.id.empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRefreshWebView.reload();
            }
        });
        mRefreshWebView.setEmptyView(emptyView);

        // hook top inside WebView and click action bar title to scroll top
        TitleActionBar actionBar = ((AppCompatBaseActivity) getActivity()).getTitleActionBar();
        // The hosting activity must be an AppCompatBaseActivity, as the cast above requires.
        actionBar.setViewCanScrollTop(mRefreshWebView.getRefreshableView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field after destroy lets this check skip a second destroy.
        if (mRefreshWebView != null) {
            mRefreshWebView.destroy();
            mRefreshWebView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // register network listener
        getActivity().registerReceiver(mConnectivityReceiver, ConnectivityReceiver.getFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregister network listener
        getActivity().unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwarded so the inner view resumes with the fragment. It relies on onViewCreated having
        // set the field.
        mRefreshWebView.getRefreshableView().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forwarded so the inner view pauses while the fragment is not in the foreground.
        mRefreshWebView.getRefreshableView().onPause();
    }
}
