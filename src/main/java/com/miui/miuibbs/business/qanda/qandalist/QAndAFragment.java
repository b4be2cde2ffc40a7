/*
 * Shows one scrolling list of Q&A entries for a type string and keeps it loaded through a
 * QAndAListRequest that calls back into this fragment. The type is read from the arguments or the
 * saved state in onCreate. onCreateView builds the list and its listeners, and onActivityCreated
 * creates the request and starts the first load, so the listeners depend on that later step having
 * run. Each success hands the request's whole accumulated list to the QAndAListAdapter.
 * Pull-to-refresh and a tap on the empty placeholder reload from the first page, and reaching the
 * list foot fetches the next page when a link for one is known.
 */
package com.miui.miuibbs.business.qanda.qandalist;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.miui.miuibbs.R;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.TitleActionBar;

import java.util.List;

public class QAndAFragment extends Fragment implements QAndAListRequest.ResponseCallback {

    private Context mContext;
    /**
     * Read and written under the key "q_and_a_type" by newInstance, onCreate and
     * onSaveInstanceState, and passed to both the adapter and the request as the list type.
     */
    private String mQAndAType = null;
    private RefreshListView refreshListView;
    private QAndAListAdapter mQAndAListAdapter;
    private RelativeLayout rlEmptyLayout;
    private QAndAListRequest mQAndAListRequest;

    public QAndAFragment(){

    }

    /**
     * Putting the type in the arguments lets the system rebuild the fragment through the empty
     * constructor and still find the type.
     */
    public static QAndAFragment newInstance(String qAndAType) {
        QAndAFragment tFragment = new QAndAFragment();
        Bundle tBundle = new Bundle();
        tBundle.putString("q_and_a_type", qAndAType);
        tFragment.setArguments(tBundle);
        return tFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments; when neither is present mQAndAType stays null and
        // is passed on as null.
        if (savedInstanceState != null) {
            mQAndAType = savedInstanceState.getString("q_and_a_type");
        } else {
            Bundle tArguments = getArguments();
            if (tArguments != null) {
                mQAndAType = tArguments.getString("q_and_a_type");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("q_and_a_type", mQAndAType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The hosting activity; setViewCanScrollTop casts it to QAndAActivity.
        mContext = getActivity();
        View tRoot = inflater.inflate(R.layout.fragment_q_and_a, container, false);
        rlEmptyLayout = (RelativeLayout) tRoot.findViewById(R.id.list_empty);
        rlEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads from the first page. mQAndAListRequest is only assigned in
                // onActivityCreated.
                mQAndAListRequest.sendRequest(true);
            }
        });
        mQAndAListAdapter = new QAndAListAdapter(mContext, mQAndAType);
        refreshListView = (RefreshListView) tRoot.findViewById(R.id.refreshListView);
        refreshListView.disableWhenHorizontalMove();
        refreshListView.setDividerHeight(0);
        // The adapter starts with no list, so getCount is 0 until the first success calls
        // setDataList.
        refreshListView.getRefreshableView().setAdapter(mQAndAListAdapter);
        refreshListView.setRefreshable(true);
        refreshListView.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                if (NetWorkStatusManager.getInstance(mContext).isNetworkConnected()) {
                    mQAndAListRequest.sendRequest(true);
                } else {
                    UiUtil.showToast(R.string.net_work_error);
                }
            }
        });

        refreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem returns null for positions outside its list, and those
                // taps are ignored.
                if (parent.getAdapter().getItem(position) != null) {
                    QAndAInfoResult tInfo = (QAndAInfoResult) parent.getAdapter().getItem(position);
                    if (tInfo != null) {
                        // A specialType of "1" opens the in-app detail with the entry's id and
                        // pid; any other value, null included, opens the entry's url.
                        if (QAndAInfoResult.JAMP_TO_Q_AND_A_DETAIL.equals(tInfo.specialType)) {
                            jumpToQAndADetail(tInfo.id, tInfo.pid);
                        } else {
                            ActionUtil.viewUrl(mContext, tInfo.url);
                        }
                    }
                }
            }
        });
        refreshListView.setOnScrollEdgeListener(new OnScrollEdgeListener() {
            @Override
            public void onScrollHead() {
            }

            @Override
            public void onScrollFoot() {
                // With no network only a toast is shown. Otherwise a next page is requested only
                // when the last response carried a next-page link, and then the footer is shown.
                if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
                    UiUtil.showToast(R.string.net_work_error);
                    return;
                }
                if (mQAndAListRequest.hasNextPage()) {
                    mQAndAListRequest.sendRequest(false);
                    refreshListView.showRefreshFooter();
                }
            }
        });
        // Only the "recommend" list registers its list view with the title bar.
        if ("recommend".equals(mQAndAType)) {
            setViewCanScrollTop();
        }
        return tRoot;
    }

    public void setViewCanScrollTop() {
        // Does nothing before onCreateView has set the context and list view.
        if (mContext != null && refreshListView != null) {
            TitleActionBar tActionBar = ((QAndAActivity)mContext).getTitleActionBar();
            tActionBar.setViewCanScrollTop(refreshListView.getRefreshableView());
        }
    }

    private void jumpToQAndADetail(String tid, String pid) {
        Intent tIntent = new Intent(mContext, QAndADetailActivity.class);
        tIntent.setAction("show_detail");
        tIntent.putExtra("tid", tid);
        tIntent.putExtra("pid", pid);
        tIntent.putExtra("answer", false);
        startActivity(tIntent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created only now, after the views exist, because its callbacks touch rlEmptyLayout and
        // refreshListView.
        mQAndAListRequest = new QAndAListRequest(mContext);
        mQAndAListRequest.setRequestParams(mQAndAType);
        mQAndAListRequest.setResponseCallback(this);
        // Without network the empty placeholder is shown instead of sending a request; tapping it
        // retries.
        if (NetWorkStatusManager.getInstance(mContext).isNotNetworkConnected()) {
            rlEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mQAndAListRequest.sendRequest(true);
        }
    }

    @Override
    public void onResponseSuccess(List<QAndAInfoResult> resultList, boolean isRefresh) {
        // resultList is the request's own list holding every page loaded so far, so the adapter
        // always shows all of them. isRefresh decides whether the pull indicator or the load-more
        // footer is closed.
        rlEmptyLayout.setVisibility(View.GONE);
        if (isRefresh) {
            refreshListView.refreshComplete();
        } else {
            refreshListView.hideRefreshFooter();
        }
        mQAndAListAdapter.setDataList(resultList);
        mQAndAListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResponseFail(String desc, boolean isRefresh) {
        // A failure only closes the indicator that was opened; the current list and the
        // placeholder stay as they are.
        if (isRefresh) {
            refreshListView.refreshComplete();
        } else {
            refreshListView.hideRefreshFooter();
        }
    }

    @Override
    public void onNetWorkNotAvailable() {
        // Called by the request when sendRequest finds no network.
        rlEmptyLayout.setVisibility(View.VISIBLE);
    }
}
