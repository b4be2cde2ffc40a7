/*
 * Shows a forum's web page in a refreshable web view and fills the host activity's title bar from
 * the loaded forum tree. onCreate parses the Uri given to newInstance into query parameters,
 * keeping fid and type apart, and onActivityCreated loads the page and starts the forum loader.
 * When the loader delivers the ForumNode array, onLoadFinished finds the current forum and whether
 * it is a bug-report forum. updateActionBar then installs a grid drop menu of sub-forums or sets a
 * plain or parent-prefixed title. The compose button reads the bug-report flag, so until the
 * loader finishes it composes an ordinary topic.
 */
package com.miui.miuibbs;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miui.miuibbs.activity.ForumFilterActivity;
import com.miui.miuibbs.activity.LoginActivity;
import com.miui.miuibbs.fragment.ForumFragment;
import com.miui.miuibbs.fragment.WebViewFragment;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.utility.ForumNodeLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.SetCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.DropMenu;
import com.miui.miuibbs.widget.RefreshWebView;
import com.miui.miuibbs.widget.TitleActionBar;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ForumViewFragment extends WebViewFragment implements
    LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    public static final String TAG = ForumFragment.class.getSimpleName();
    public static final int REQUEST_GET_FILTER = 1;

    private static final int FORUM_LIST_LOADER_ID = 0;
    private static final int MAX_COLUMN_NUMBER = 3;
    /**
     * Argument key under which newInstance stores the forum Uri and parseArguments reads it back.
     */
    private static final String FORUM_URL = "url";

    private TitleActionBar mActionBar;
    private boolean isBugReport;
    private Uri mUrl;
    /**
     * Every query parameter of the forum Uri, passed whole to the filter screen as "forum_params".
     */
    private HashMap<String, String> mParams;
    /**
     * Holds the "fid" parameter and mTid holds "type"; each stays null when its key is absent or
     * the Uri is not hierarchical.
     */
    private String mFid;
    private String mTid;
    private ForumNode mForum;

    /**
     * parseArguments calls isHierarchical on this Uri, so a null url fails with a
     * NullPointerException in onCreate.
     */
    public static ForumViewFragment newInstance(Uri url) {
        ForumViewFragment fragment = new ForumViewFragment();
        Bundle b = new Bundle();
        b.putParcelable(FORUM_URL, url);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseArguments();
        // parseArguments must run first, because mUrl is null until it does; the cookie task then
        // runs in the background for the forum URL.
        new SetCookieAsyncTask().execute(getActivity(), mUrl.toString());
    }

    private void parseArguments() {
        mUrl = getArguments().getParcelable(FORUM_URL);
        mParams = new HashMap<String, String>();
        // getQueryParameterNames throws UnsupportedOperationException on opaque Uris, so they are
        // skipped, leaving the map empty and both ids null.
        if (mUrl.isHierarchical()) {
            Set<String> keys = mUrl.getQueryParameterNames();
            for (String key : keys) {
                if ("fid".equals(key)) {
                    mFid = mUrl.getQueryParameter(key);
                }
                if ("type".equals(key)) {
                    mTid = mUrl.getQueryParameter(key);
                }
                // getQueryParameter returns the first value, so with a repeated key such as
                // fid=2&fid=5 the map and mFid hold "2".
                mParams.put(key, mUrl.getQueryParameter(key));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_forum_list, container, false);
        // The action bar is set up here and again in onActivityCreated only when this call has not
        // already set it.
        initActionBar();
        root.findViewById(R.id.compose_action_button).setOnClickListener(this);

        // BackTop
        ForumViewActivity activity = (ForumViewActivity) getActivity();
        mRefreshWebView = (RefreshWebView) root.findViewById(R.id.refresh_widget);
        View hint = activity.getBackTopHint();
        Animation animation = UiUtil.getBackTopHintAnimation(activity, hint, "back_top_hint_forumview");
        // The same key string goes to the hint animation and the scroll callback, tying them to
        // one back-to-top hint.
        mRefreshWebView.getRefreshableView().setOnScrollChangedCallback(UiUtil.getBackTopWebViewCallback(activity, hint, animation, "back_top_hint_forumview"));

        return root;
    }

    private void initActionBar() {
        mActionBar = ((ForumViewActivity) getActivity()).getTitleActionBar();
        mActionBar.setImageAction(R.drawable.forum_list_filter);
        mActionBar.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity, so the filter result with REQUEST_GET_FILTER reaches
                // the activity's onActivityResult, not this fragment's.
                getActivity().startActivityForResult(
                        new Intent(getActivity(), ForumFilterActivity.class).putExtra(
                                "forum_params", mParams), REQUEST_GET_FILTER);
            }
        });
    }

    /**
     * forums is only used to look up the parent in the "sub" branch; mForum must already be
     * resolved by onLoadFinished.
     */
    private void updateActionBar(ForumNode[] forums) {
        ForumNode[] subForums = mForum.getChildren();
        if (subForums != null) {
            List<ForumNode> data = new ArrayList<ForumNode>(Arrays.asList(subForums));
            // Pad the last row of the grid with empty items
            final int lastNum = data.size() % MAX_COLUMN_NUMBER;
            for (int i = 0; i < MAX_COLUMN_NUMBER - lastNum && lastNum != 0; i++) {
                // Blank nodes have a null name, which the adapter and the click handler use to
                // tell padding from real forums.
                data.add(new ForumNode());
            }

            final DropMenu dropMenu = new DropMenu(getActivity());
            dropMenu.setTitle(mForum.getName());
            DropMenuAdapter adapter = new DropMenuAdapter(getActivity());
            adapter.addAll(data);
            dropMenu.setAdapter(adapter);
            dropMenu.setOnDropItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumNode forumNode = (ForumNode) parent.getAdapter().getItem(position);
                    HashMap<String, String> params = new HashMap<String, String>();
                    // Taps on padding cells open nothing, but the menu is still dismissed below.
                    if (forumNode.getName() != null) {
                        // On the English channel the tapped child is opened as a type under the
                        // bug-report forum, its fid sent as "type"; otherwise it is opened
                        // directly by fid.
                        if (Util.isEnglishChannel()) {
                            String tid = forumNode.getFid();
                            params.put("fid", ForumNode.FID_BUG_REPORT);
                            params.put("type", tid);
                            view.getContext()
                                .startActivity(new Intent(view.getContext(), ForumViewActivity.class).setAction("show_forum_list").putExtra("forum_params", params));
                        } else {
                            String fid = forumNode.getFid();
                            params.put("fid", fid);
                            view.getContext()
                                    .startActivity(new Intent(view.getContext(), ForumViewActivity.class).setAction("show_forum_list").putExtra("forum_params", params));
                        }

                    }
                    dropMenu.dismissWindow();
                }
            });
            // The drop menu replaces the plain title, so none of the title branches below run when
            // sub-forums exist.
            mActionBar.setCustomView(dropMenu);
        } else if ("sub".equals(mForum.getType())) {
            // The parent name is looked up to show "Parent-Child"; a missing parent falls back to
            // the forum's own name.
            String parentName = ForumNode.findParent(forums, mFid) != null ? ForumNode
                    .findParent(forums, mFid).getName() : null;
            if (parentName == null) {
                mActionBar.setTitle(mForum.getName());
            } else {
                mActionBar.setTitle(parentName + "-" + mForum.getName());
            }
        } else {
            mActionBar.setTitle(mForum.getName());
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Covers the case where onCreateView did not set the action bar; mRefreshWebView below
        // must already be set by onCreateView.
        if (mActionBar == null) {
            initActionBar();
        }
        mRefreshWebView.loadUrl(mUrl.toString());
        getLoaderManager().initLoader(FORUM_LIST_LOADER_ID, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.compose_action_button:
                // ensureAccount reports the account state to this callback, which checks isAdded
                // because it may arrive after the fragment is detached.
                BbsAccountManager.getInstance(getActivity()).ensureAccount(getActivity(),
                        new BbsAccountManager.SimpleAccountCallback(getActivity()) {

                            @Override
                            public void onAccountState(String accountState) {
                                if (isAdded()) {
                                    if ("login".equals(accountState)) {
                                        // Stays false until onLoadFinished sets it, so an early
                                        // tap composes an ordinary topic.
                                        if (isBugReport) {
                                            if (Util.isEnglishChannel()) {
                                                ActionUtil.composeFeedback(getActivity(), mFid, mTid);
                                            } else { 
                                                ActionUtil.composeFeedback(getActivity(), mFid);
                                            }
                                        } else {
                                            ActionUtil.composeTopic(getActivity(), mFid);
                                        }
                                    } else {
                                        // Started from the fragment, so the login result comes
                                        // back here with IntentExtra.REQUEST_LOGIN.
                                        startActivityForResult(new Intent(getActivity(),
                                                LoginActivity.class),
                                                IntentExtra.REQUEST_LOGIN);
                                    }
                                }
                            }

                        });
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause, so each resume-pause span is logged as one page
        // view.
        MiStatInterface.recordPageStart(getActivity(), ForumFragment.TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Any id other than FORUM_LIST_LOADER_ID yields a null loader.
        Loader<Object> loader = null;
        switch (id) {
            case FORUM_LIST_LOADER_ID:
                loader = new ForumNodeLoader(getActivity());
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case FORUM_LIST_LOADER_ID:
                // Null data leaves mForum, isBugReport and the title bar as they were.
                if (data != null) {
                    ForumNode[] forums = (ForumNode[]) data;
                    isBugReport = ForumNode.isBugReport(forums, mFid);
                    mForum = ForumNode.findById(forums, mFid);
                    // When mFid is not found in the tree, the action bar keeps whatever title it
                    // already had.
                    if (mForum != null) {
                        updateActionBar(forums);
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Renders each grid cell of the sub-forum drop menu, reusing convertView when it is given.
     */
    private class DropMenuAdapter extends ArrayAdapter<ForumNode> {

        public DropMenuAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own layout and never uses the
            // default view.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = null;
            if (convertView != null) {
                root = convertView;
            } else {
                root = LayoutInflater.from(getContext()).inflate(R.layout.drop_menu_item,
                        parent, false);
            }
            ForumNode forum = getItem(position);
            ((TextView) root.findViewById(R.id.drop_menu_content)).setText(forum.getName());
            // Padding cells use the normal backgrounds; position % 3 == 2 marks the right column,
            // so position 5 gets the right background and 3 or 4 the left.
            if (forum.getName() == null) {
                root.setBackgroundResource(position % 3 == 2 ? R.drawable.grid_item_right_bg_normal
                        : R.drawable.grid_item_left_bg_normal);
            } else {
                root.setBackgroundResource(position % 3 == 2 ? R.drawable.grid_item_right_bg
                        : R.drawable.grid_item_left_bg);
            }
            return root;
        }
    };

}
