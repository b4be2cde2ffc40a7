/*
 * Shows one forum topic: a header view holding the first post, vote, feedback and ad views, then a
 * refreshable list of replies, with a reply bar at the bottom. Topic data comes from
 * mLoaderCallback's loaders and the first post from this fragment's own loader; the reply list
 * comes from QAndADetailListRequest through the ResponseCallback methods. updateTopic and
 * updateFirstPost each set a finished flag, and onLoadFinished reveals the content only once both
 * are set. The account cookie is fetched in the background by ensureCookie, which then queries
 * favourite, like and vote state and reloads the replies. Actions that need an account go through
 * BbsAccountManager.loginAccount, whose callbacks store the cookie, refresh status and retry the
 * action.
 */
package com.miui.miuibbs;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.BizResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.business.postdetail.PostDetailActivity;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailListRequest;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.Feedback;
import com.miui.miuibbs.provider.ForumNode;
import com.miui.miuibbs.provider.ImageUrl;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.ReplyDraft;
import com.miui.miuibbs.provider.Segment;
import com.miui.miuibbs.provider.SoftKeyboardStateHelper;
import com.miui.miuibbs.provider.StatusInfo;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.provider.Vote;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.provider.utility.EnTopicLoader;
import com.miui.miuibbs.provider.utility.FeedbackLoader;
import com.miui.miuibbs.provider.utility.FeedbackOptionLoader;
import com.miui.miuibbs.provider.utility.FirstPostLoader;
import com.miui.miuibbs.provider.utility.ForumNodeLoader;
import com.miui.miuibbs.provider.utility.ReplyPostLoader;
import com.miui.miuibbs.provider.utility.SoapLoader;
import com.miui.miuibbs.provider.utility.TopicLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.CameraUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.SubscribeManager;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.ActionMenu;
import com.miui.miuibbs.widget.AdView;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.FeedbackView;
import com.miui.miuibbs.widget.FirstPostView;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.PostInfoView;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.ReplyLayout;
import com.miui.miuibbs.widget.TitleActionBar;
import com.miui.miuibbs.widget.UrlImageView;
import com.miui.miuibbs.widget.VoteView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the callback target for the first-post loader, the list's edge and scroll events, the
 * reply bar's buttons and the reply-list request, so all of those paths meet on this one instance
 * and share its fields.
 */
public class TopicViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>,
        OnScrollEdgeListener, RefreshListView.OnScrollListener, ReplyLayout.OnReplyCallback,
        QAndADetailListRequest.ResponseCallback {
    public static final String TAG = TopicViewFragment.class.getSimpleName();

    /**
     * Loader IDs within this fragment's LoaderManager. FIRST_POST_LOADER is created by this
     * class's own onCreateLoader; the other IDs are created by mLoaderCallback. initLoader hands
     * back an existing loader with the same ID instead of creating a new one, so each ID must stay
     * distinct.
     */
    private static final int TOPIC_LOADER = 0;
    private static final int FIRST_POST_LOADER = 1;
    private static final int REPLY_POST_LOADER = 2;
    private static final int FEEDBACK_LOADER = 3;
    private static final int FEEDBACK_OPTION_LOADER = 4;
    private static final int FORUM_NODE_LOADER = 5;

    /**
     * Request codes for startActivityForResult. onActivityResult handles them in one switch
     * together with the IntentExtra codes, and that switch would not compile if two of those
     * values were equal.
     */
    public static final int REQUEST_REPLY_TOPIC = 0;
    public static final int REQUEST_REPLY_POST = 1;
    public static final int REQUEST_UPDATE_LIKE_STATUS = 2;
    public static final int REQUEST_UPDATE_FAVOURITE_STATUS = 3;
    public static final int REQUEST_UPDATE_VOTE = 4;
    public static final int REQUEST_REPORT_POST = 5;
    public static final int REQUEST_SHOW_ORI_IMAGE = 6;
    public static final int REQUEST_UPDATE_ITEM_LIKE_STATUS = 7;

    private static final boolean OLD_POST = true;

    private TitleActionBar mActionBar;
    private RefreshListView mListView;
    private ProgressBar mProgress;
    private View mInfoLayout;
    private RelativeLayout mErrorLayout;
    private TextView mErrorView;
    private RelativeLayout mEmptyLayout;
    private ReplyLayout mReplyLayout;
    private FirstPostView mFirstPostView;
    private ViewStub mFeedbackViewStub;
    private ViewStub mVoteViewStub;
    private VoteView mVoteView;
    private FeedbackView mFeedbackView;
    private PostListAdapter mListAdapter;
    private View mHint;
    private Animation mHintAnimation;
    private ViewGroup mContentPane;
    private ViewGroup mSubscribes;
    private QAndADetailListRequest mDetailListRequest;

    /**
     * Topic id, taken from the arguments or the saved state in onCreate, and used in every request
     * this fragment sends.
     */
    private String mTid;
    /**
     * Pid of the post the user is replying to. It is null when the reply targets the topic itself,
     * and onReplyClick adds it to the draft only when it is not empty.
     */
    private String mPid;
    /**
     * Forum id, copied from the topic in updateTopic and sent as "fid" in the delete requests.
     */
    private String mFid;
    /**
     * When true, onLoadFinished scrolls the list to the first reply once topic and first post have
     * both loaded.
     */
    private boolean mIsPostPosition;
    /**
     * Content of the first "img" segment of the first post. Sharing and the favourite broadcast
     * use it as the topic's picture.
     */
    private String mImageUrl;
    /**
     * Account cookie. It stays null until ensureCookie's background fetch or a login callback
     * fills it, and like, favourite, delete and vote-check requests are skipped while it is null.
     */
    private Map<String, String> mCookie;
    private Topic mTopic;
    private Post mFirstPost;
    /**
     * The first post parsed most recently; it is compared with equals against mFirstPost, the one
     * on screen, so the header is redrawn only when the content changed.
     */
    private Post mNewerFirstPost;
    /**
     * Post that delete, copy, report and reply act on. It is set by the context menu handlers and
     * by setPid.
     */
    private Post mSelectedPost;
    /**
     * Id waiting to be reported once account setup returns. reportPendingPost sends it when a
     * cookie exists and always clears it.
     */
    private String mPendingReportId;
    private FirstPostLoader mFirstPostLoader;
    private SoapLoader mTopicLoader;

    private RequestQueue queue;

    private volatile boolean mFirstUpdate;
    private volatile boolean mHaveGetStickyPost;
    /**
     * Set to true by onReplyClick. The broadcast receiver refreshes the list only while it is true
     * and then resets it, so each sent reply leads to at most one refresh.
     */
    private volatile boolean mNeedReplyCallbackReceiver;
    /**
     * Comes from the first post's canBeDeleted and decides whether the popup menu shows
     * delete_topic.
     */
    private volatile boolean mCanDeleteTopic;
    /**
     * Set by onUpdateDeleteStatus and cleared by both delete-topic listeners. While it is true,
     * the confirm dialog refuses to send a second delete request.
     */
    private volatile boolean mIsDeletingTopic;


    /**
     * Mirror the server's state for this user. The get-status listeners set them, and likeTopic or
     * favouriteTopic flip them only after the server answers with error "0".
     */
    private boolean mFavourited;
    private boolean mLiked;
    /**
     * Blocks a second per-reply like request until the first one answers or fails.
     */
    private volatile boolean mIsLikeRequesting;

    /**
     * Background cookie fetch. onStop cancels it while it is still running, and onStart runs
     * ensureCookie again when it finds it cancelled.
     */
    private AsyncTask<Object, Void, Object> getCookieTask;

    /**
     * List mode handed to mDetailListRequest.setRequestParams in onActivityCreated.
     */
    private String mType = "hot";

    private FrameLayout mVideoContainer;

    /**
     * Builds and handles the action bar's popup menu; it is registered in initialActionBar.
     */
    private ActionMenu.PopupMenuCallBack mActionCallBack = new ActionMenu.PopupMenuCallBack() {

        @Override
        public void onCreatePopupMenu(PopupMenu menu) {
            // This build is the English channel, so this test is always false and popup_menu_english
            // is the menu that gets inflated.
            if (!Util.isEnglishChannel()) {
                menu.getMenuInflater().inflate(R.menu.popup_menu, menu.getMenu());
            } else {
                menu.getMenuInflater().inflate(R.menu.popup_menu_english, menu.getMenu());
            }
        }

        // Runs before each display, so the favourite title always follows the current mFavourited.
        // delete_topic may be missing from the inflated menu, which is why it is null-checked.
        @Override
        public void onPreparePopupMenu(PopupMenu menu) {
            MenuItem tFavouriteItem = menu.getMenu().findItem(R.id.favourite_topic);
            tFavouriteItem.setTitle(mFavourited ? R.string.disfavorite_topic : R.string.favorite_topic);

            MenuItem tDeleteItem = menu.getMenu().findItem(R.id.delete_topic);
            if (tDeleteItem != null) {
                tDeleteItem.setVisible(mCanDeleteTopic);
            }
        }

        // Returns false for every item, including the ones it handles.
        @Override
        public boolean onPopupItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                // When signed in, the topic is favourited at once. Otherwise the login callbacks
                // store or clear the cookie; onResponseSuccess refreshes status and then
                // favourites; with no forum account the settings screen opens, and its result
                // arrives under REQUEST_UPDATE_FAVOURITE_STATUS.
                case R.id.favourite_topic:
                    if (isAdded()) {
                        if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                            favouriteTopic();
                        } else {
                            BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(),
                                    new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                                        @Override
                                        public void onLoginSuccess() {
                                            super.onLoginSuccess();
                                            mCookie = BbsAccountManager.getInstance(getActivity()).getXiaomiAccountCookie();
                                        }

                                        @Override
                                        public void onLoginFailed(String desc) {
                                            super.onLoginFailed(desc);
                                            mCookie = null;
                                        }

                                        @Override
                                        public void onResponseSuccess() {
                                            updateSelfStatus();
                                            favouriteTopic();
                                        }

                                        @Override
                                        public void onNoAccountForForum() {
                                            if (getActivity() != null) {
                                                startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class), REQUEST_UPDATE_FAVOURITE_STATUS);
                                            }
                                        }
                                    });
                        }
                    }
                    break;
                case R.id.share:
                    if (mTopic != null) {
                        ActionUtil.share(getActivity(), UriUtil.formatUriFromTid(mTid).toString(), mTopic.getSubject(), mImageUrl);
                    }
                    break;
                case R.id.copy_topic:
                    ActionUtil.copyToClipboard(getActivity(), UriUtil.formatUriFromTid(mTid).toString());
                    break;
                // First checks that any app can view the topic URL, and shows no_browser if none
                // can. It then tries the stock browser component by name, and falls back to a
                // chooser when that component cannot be resolved. Any exception is logged rather
                // than thrown.
                case R.id.open_browser:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.formatUriFromTid(mTid));
                        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.select_browser)));
                        }
                    } catch (Exception e) {
                        LogUtils.errorReport(TAG, "TopicViewFragment.open_browser", null, null, e.toString());
                    }
                    break;
                case R.id.report_post:
                    report(mTid);
                    break;
                case R.id.delete_topic:
                    deleteTopic();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private View.OnClickListener actionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActionBar.showActionMenu();
        }
    };

    private ViewStub[] mAdViewStubArray = new ViewStub[2];
    private AdView[] mAdViewArray = new AdView[2];

    private Map<String, Post> mStickyPost = new LinkedHashMap<String, Post>();

    /**
     * The "tid" and "post_position" keys written here are the ones onCreate reads back when there
     * is no saved state.
     */
    public static TopicViewFragment newInstance(String tid, boolean isPostPosition) {
        TopicViewFragment tFragment = new TopicViewFragment();
        Bundle tBundle = new Bundle();
        tBundle.putString("tid", tid);
        tBundle.putBoolean("post_position", isPostPosition);
        tFragment.setArguments(tBundle);
        return tFragment;
    }

    /**
     * A saved state wins over the arguments. With neither present, the method returns early,
     * before initData and before the receiver is registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared Volley request queue from the application object. Every CookieRequest in this
        // class is added to it.
        queue = ((BbsApplication) getActivity().getApplicationContext()).getQueue();

        if (savedInstanceState != null) {
            mTid = savedInstanceState.getString("tid");
            mIsPostPosition = savedInstanceState.getBoolean("post_position");
        } else {
            Bundle tArguments = getArguments();
            if (tArguments == null) {
                return;
            }
            mTid = tArguments.getString("tid");
            mIsPostPosition = tArguments.getBoolean("post_position");
        }
        mStickyPost.clear();

        initData();

        // Listens on the activity for the sync service's callback broadcast, which
        // mReplyCallbackReceiver handles after a reply is posted; onDestroy unregisters it.
        IntentFilter replyCallbackFilter = new IntentFilter();
        replyCallbackFilter.addAction("miui.intent.action.SYNC_SERVICE_CALLBACK");
        getActivity().registerReceiver(mReplyCallbackReceiver, replyCallbackFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view looked up below lives in this root, except the header views, which come from
        // mFirstPostView once it is inflated.
        View root = inflater.inflate(R.layout.fragment_topic_view, container, false);

        mProgress = (ProgressBar) root.findViewById(android.R.id.progress);
        mInfoLayout = root.findViewById(R.id.info_layout);
        mErrorLayout = (RelativeLayout) root.findViewById(R.id.error_view);
        mErrorView = (TextView) root.findViewById(R.id.error_hint);
        mEmptyLayout = (RelativeLayout) root.findViewById(R.id.list_empty);
        mVideoContainer = (FrameLayout) root.findViewById(R.id.videoContainer);

        // Tapping the empty layout retries all three sources: topic, first post and reply page
        // one. The spinner comes back only if an error message was showing.
        mEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTopicLoader.remoteLoad();
                mFirstPostLoader.remoteLoad();
                mDetailListRequest.sendRequest(mCookie, true);
                if (mErrorView.getVisibility() == View.VISIBLE) {
                    showProgress();
                }
            }
        });

        // Inflated without a parent because it becomes the list's header view further down. The
        // feedback, vote and ad stubs are looked up inside it.
        mFirstPostView = (FirstPostView) inflater.inflate(R.layout.first_post_view, null);

        // bind the fragment of first post view with this fragment
        mFirstPostView.getMessage().setFragment(this);
        mFirstPostView.getMessage().setVideoContainer(mVideoContainer);

        mFirstPostView.hideLikeView();
        mFirstPostView.hideReplyView();

        mReplyLayout = (ReplyLayout) root.findViewById(R.id.reply_layout);
        mReplyLayout.setActionVisible(true);
        mReplyLayout.setReplyCallback(this);

        mFeedbackViewStub = (ViewStub) mFirstPostView.findViewById(R.id.feedback_view);
        mVoteViewStub = (ViewStub) mFirstPostView.findViewById(R.id.vote_view);

        mContentPane = (ViewGroup) root.findViewById(R.id.content_pane);

        initSubscribes(root);

        mListView = (RefreshListView) root.findViewById(R.id.refresh_listview);
        mListView.setRefreshable(true);
        // Pulling to refresh reloads reply page one and the first post; offline, it only shows a
        // toast.
        mListView.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                if (NetWorkStatusManager.getInstance(getActivity()).isNetworkConnected()) {
                    mDetailListRequest.sendRequest(mCookie, true);
                    mFirstPostLoader.onRemoteLoad();
                } else {
                    UiUtil.showToast(R.string.net_work_error);
                }
            }
        });
        mListView.setOnScrollEdgeListener(this);
        mListView.setOnScrollListener(this);
        // Lets child views inside rows take focus before the row itself.
        mListView.getRefreshableView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mListView.getRefreshableView().addHeaderView(mFirstPostView);
        mListView.getRefreshableView().setDividerHeight(0);

        // The host activity must be a ForumViewActivity; this cast, initialActionBar and
        // onActivityCreated all rely on it.
        mHint = ((ForumViewActivity) getActivity()).getBackTopHint();
        mHintAnimation = UiUtil.getBackTopHintAnimation(getActivity(), mHint, "back_top_hint_topic");

        mAdViewStubArray[0] = (ViewStub) mFirstPostView.findViewById(R.id.ad_layout_1);
        mAdViewStubArray[1] = (ViewStub) mFirstPostView.findViewById(R.id.ad_layout_2);

        // Hides the attachment panel while the soft keyboard is open and restores the action view
        // when it closes.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(root);
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened() {
                mReplyLayout.hideAttachView();
            }

            @Override
            public void onSoftKeyboardClosed() {
                mReplyLayout.showActionView();
            }
        });

        // The request object is created here and configured in onActivityCreated, which the
        // framework calls after onCreateView; the empty-layout and refresh listeners above only
        // use it after that.
        mDetailListRequest = new QAndADetailListRequest(getActivity());

        return root;
    }

    /**
     * Subscribing hides the subscribe bar and shows a toast. updateTopic decides whether the bar
     * is visible at all from the current subscription.
     */
    private void initSubscribes(View root) {
        mSubscribes = (ViewGroup) root.findViewById(R.id.subscribe_layout);

        mSubscribes.findViewById(R.id.subscribe_topic_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTopic != null) {
                    SubscribeManager.getInstance(getActivity()).updateOneSubscribe(mTopic.getTopic());

                    // 更改外观状态
                    mSubscribes.setVisibility(View.GONE);
                    UiUtil.showToast(getString(R.string.subscribe_success,
                            getString(SubscribeManager.SUBSCRIBES_TITLE.get(mTopic.getTopic()))));
                }
            }
        });
    }

    /**
     * Does nothing until both mTopicFinished and mFirstPostFinished are set. The flags are never
     * cleared in this class, so every later update calls this again and scrolls again when
     * mIsPostPosition is set. The zero-delay post lets the list finish its current layout pass
     * before setSelection runs.
     */
    private void onLoadFinished() {
        if (mTopicFinished && mFirstPostFinished) {
            mInfoLayout.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mContentPane.setVisibility(View.VISIBLE);
            mListView.refreshComplete();
            if (mIsPostPosition) {
                mListView.postDelayed(new Runnable() {

                    @Override public void run() {
                        onRepliesClick();
                    }
                }, 0);
            }
        }
    }

    /**
     * Restores the list scroll position saved under "savedListView" in onSaveInstanceState.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            mListView.getRefreshableView().onRestoreInstanceState(savedInstanceState.getParcelable("savedListView"));
        }
    }

    /**
     * Needs mListView, so it must run after onCreateView; onActivityCreated calls it.
     */
    private void initialActionBar() {
        mActionBar = ((ForumViewActivity) getActivity()).getTitleActionBar();

        mActionBar.setImageAction(R.drawable.action_bar_menu_bg_black);
        mActionBar.setOnActionClickListener(actionBarListener);

        mActionBar.initActionMenu(mActionCallBack);
        mActionBar.setViewCanScrollTop(mListView.getRefreshableView());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialActionBar();
        ((ForumViewActivity) getActivity()).setLeftTitleStyle();  // 对LeftTitle的特殊处理

        // The adapter starts with the empty mPostList. onResponseSuccess later hands it each
        // loaded page.
        mListAdapter = new PostListAdapter(getActivity(), mPostList, this);
        mListView.getRefreshableView().setAdapter(mListAdapter);
        registerForContextMenu(mListView.getRefreshableView());

        // Rows whose itemType is 1, 2 or 3 do not react to taps; any other Post row opens
        // PostDetailActivity in "common" mode.
        mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter() != null && parent.getAdapter().getItem(position) != null
                        && parent.getAdapter().getItem(position) instanceof Post) {
                    Post tPost = (Post) parent.getAdapter().getItem(position);
                    int type = tPost.itemType;
                    if (type != 3
                            && type != 2
                            && type != 1) {
                        Intent tIntent = new Intent(getActivity(), PostDetailActivity.class);
                        tIntent.putExtra("tid", tPost.tid);
                        tIntent.putExtra("pid", tPost.pid);
                        tIntent.putExtra("mode", "common");
                        startActivity(tIntent);
                    }
                }
            }
        });

        mListView.getRefreshableView().setHeaderDividersEnabled(false);

        // With no cookie yet, ensureCookie sends the reply request from onPostExecute. That runs
        // on the main thread after this method returns, so setRequestParams below has already
        // taken effect.
        ensureCookie();
        ensureAd();

        // The returned loaders are kept so the retry and refresh handlers can force a remote
        // reload.
        mTopicLoader = ((SoapLoader) getLoaderManager().initLoader(TOPIC_LOADER, null, mLoaderCallback));
        mFirstPostLoader = (FirstPostLoader) getLoaderManager().initLoader(FIRST_POST_LOADER, null, this);

        mDetailListRequest.setRequestParams(mTid, mPid, mType, 1);
        mDetailListRequest.setResponseCallback(this);

        // Offline, the tappable empty layout is shown so the user can retry.
        if (NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()) {
            showEmpty();
        }
    }

    /**
     * The loaders report errors through this callback. showError posts its view changes through
     * mInfoLayout, so it can be called off the main thread.
     */
    private SoapLoader.ErrorCallback mErrorCallback = new SoapLoader.ErrorCallback() {
        @Override
        public void onErrorCallback(String s) {
            showError(s);
        }
    };


    /**
     * Error, progress and empty are mutually exclusive states: each of these three helpers shows
     * its own view and hides the others.
     */
    private void showError(final String hint) {
        mInfoLayout.post(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorView.setText(hint);
            }
        });
    }

    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {
        mProgress.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * With no cookie, fetches one in the background. If the fetch returns a cookie, it requests
     * favourite and like state, and checks the vote once the vote view exists. Either way it
     * reloads reply page one and flushes any pending report. With a cookie already held, it only
     * reloads the replies.
     */
    private void ensureCookie() {
        if (mCookie == null) {
            getCookieTask = new AsyncTask<Object, Void, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    return BbsAccountManager.getInstance(getActivity()).getAccountCookie();
                }

                @Override
                protected void onPostExecute(Object o) {
                    mCookie = (Map<String, String>) o;
                    if (mCookie != null) {
                        Map<String, String> param = UriUtil.queryBuilder().put("tid", mTid).build();
                        queue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_GET_FAVORATE)).toString(), param, mCookie, favouriteResponseListener, null));
                        queue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_GET_LIKE)).toString(), param, mCookie, likeResponseListener, null));
                    }
                    if (mTopic != null && mVoteView != null) {
                        checkVoted();
                    }
                    mDetailListRequest.sendRequest(mCookie, true);
                    reportPendingPost();
                }
            }.execute();
        } else {
            mDetailListRequest.sendRequest(mCookie, true);
        }
    }

    /**
     * Same status refresh as ensureCookie's onPostExecute, but using the cookie already held. It
     * does nothing when the cookie is null and never flushes a pending report.
     */
    private void updateSelfStatus() {
        if (mCookie != null) {
            Map<String, String> param = UriUtil.queryBuilder().put("tid", mTid).build();
            queue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_GET_FAVORATE)).toString(), param, mCookie, favouriteResponseListener, null));
            queue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_GET_LIKE)).toString(), param, mCookie, likeResponseListener, null));
            if (mTopic != null && mVoteView != null) {
                checkVoted();
            }
            mDetailListRequest.sendRequest(mCookie, true);
        }
    }

    /**
     * The "enable_thread_ad" preference defaults to true. The two stubs are inflated here and
     * filled with the "threadGood" and "thread" slots for this tid; a ViewStub can be inflated
     * only once.
     */
    private void ensureAd() {
        if (PreferencesUtil.getDefaultPreferences(getActivity()).getBoolean("enable_thread_ad", true)
                && !Util.isEnglishChannel()) {
            mAdViewArray[0] = (AdView) mAdViewStubArray[0].inflate();
            mAdViewArray[1] = (AdView) mAdViewStubArray[1].inflate();

            mAdViewArray[0].update("threadGood", mTid, null);
            mAdViewArray[1].update("thread", mTid, null);
        }
    }

    /**
     * Reads mSelectedPost, so the caller must set it first.
     */
    private void dealDeleteItemVisibility(ContextMenu menu) {
        MenuItem tDeleteItem = menu.findItem(R.id.delete_post);
        if (tDeleteItem != null) {
            if (mSelectedPost.canBeDeleted()) {
                tDeleteItem.setVisible(true);
            } else {
                tDeleteItem.setVisible(false);
            }
        }
    }

    /**
     * Skips this menu when UrlImageView has already added its image items, or when the long press
     * is on a header view. Adapter positions exclude headers: with one header, list position 3
     * maps to adapter item 2.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater menuInflater = getActivity().getMenuInflater();
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo
                = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (!onHandleCreateContextMenu(menu) && ((AdapterView.AdapterContextMenuInfo) menuInfo).position >= mListView.getRefreshableView().getHeaderViewsCount()) {
            // first item doesn't reply or copy
            mSelectedPost = (Post) mListAdapter.getItem(adapterContextMenuInfo.position - mListView.getRefreshableView().getHeaderViewsCount());
            if (mSelectedPost != null && mSelectedPost.itemType != 1
                    && mSelectedPost.itemType != 2
                    && mSelectedPost.itemType != 3
                    ) {
                //为了加载不同的语言的menu
                if (!Util.isEnglishChannel()) {
                    menuInflater.inflate(R.menu.reply_menu, menu);
                } else {
                    menuInflater.inflate(R.menu.reply_menu_english, menu);
                }

                //根据情况对每个item的可见性进行处理
                dealDeleteItemVisibility(menu);
            }
        }
    }

    /**
     * True when any item already in the menu carries UrlImageView's context info, meaning the
     * press landed on an image.
     */
    private boolean onHandleCreateContextMenu(ContextMenu menu) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            ContextMenu.ContextMenuInfo menuInfo = menu.getItem(i).getMenuInfo();
            if (menuInfo instanceof UrlImageView.UrlContextMenuInfo) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works out mSelectedPost again from the menu info, because the menu can outlive the earlier
     * selection. delete_post falls through to super instead of returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo;
            adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            try {
                mSelectedPost = (Post) mListAdapter.getItem(adapterContextMenuInfo.position - mListView.getRefreshableView().getHeaderViewsCount());
                if (mSelectedPost == null) {
                    return true;
                }
            } catch (Exception e) {
                LogUtils.errorReport(TAG, "onContextItemSelected", null, null, e.toString());
                return true;
            }

            switch (item.getItemId()) {
                case R.id.reply:
                    reply(mSelectedPost.author, mSelectedPost.pid);
                    return true;
                case R.id.copy:
                    copy();
                    return true;
                case R.id.report:
                    report(mSelectedPost.pid);
                    return true;
                case R.id.delete_post:
                    dealDeletePost();
                    break;

            }
        } else if (menuInfo instanceof UrlImageView.UrlContextMenuInfo) {
            UrlImageView.UrlContextMenuInfo urlContextMenuInfo;
            urlContextMenuInfo = (UrlImageView.UrlContextMenuInfo) menuInfo;
            switch (item.getItemId()) {
                case R.id.save:
                    FileUtils.downLoadFile(getActivity(), urlContextMenuInfo.url);
                    return true;
                case R.id.qrcode:
                    ImageUtils.decodeQRcode(getActivity(), urlContextMenuInfo.url);
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * mPid is set before the reply view opens, so onReplyClick attaches the reply to this post.
     */
    public void reply(final String author, final String pid) {
        if (isAdded()) {
            if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                mPid = pid;
                mReplyLayout.showReplyView(author);
            } else {
                BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(),
                        new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                            @Override
                            public void onLoginSuccess() {
                                super.onLoginSuccess();
                                mCookie = BbsAccountManager.getInstance(getActivity()).getXiaomiAccountCookie();
                            }

                            @Override
                            public void onLoginFailed(String desc) {
                                super.onLoginFailed(desc);
                                mCookie = null;
                            }

                            @Override
                            public void onResponseSuccess() {
                                updateSelfStatus();
                                mPid = pid;
                                mReplyLayout.showReplyView(author);
                            }

                            @Override
                            public void onNoAccountForForum() {
                                if (getActivity() != null) {
                                    startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class),
                                            REQUEST_REPLY_POST);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Joins the content of every segment except "img" and "video", with no separator between them;
     * when a post has no segments, nothing is copied.
     */
    private void copy() {
        List<Segment> segments = mSelectedPost.msgSegments;
        if (segments != null) {
            StringBuilder builder = new StringBuilder();
            for (Segment s : segments) {
                if (!"img".equals(s.type) && !"video".equals(s.type)) {
                    builder.append(s.content);
                }
            }
            ActionUtil.copyToClipboard(getActivity(), builder.toString());
        }
    }

    /**
     * An empty id is ignored. If the user has no forum account, the id is kept in mPendingReportId
     * and sent after the settings screen returns.
     */
    private void report(final String id) {
        if (!StringUtils.isEmpty(id)) {
            if (isAdded()) {
                if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                    ActionUtil.reportPost(getActivity(), id, mTid, mCookie);
                } else {
                    BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(),
                            new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                                @Override
                                public void onLoginSuccess() {
                                    super.onLoginSuccess();
                                    mCookie = BbsAccountManager.getInstance(getActivity()).getXiaomiAccountCookie();
                                }

                                @Override
                                public void onLoginFailed(String desc) {
                                    super.onLoginFailed(desc);
                                    mCookie = null;
                                }

                                @Override
                                public void onResponseSuccess() {
                                    updateSelfStatus();
                                    ActionUtil.reportPost(getActivity(), id, mTid, mCookie);
                                }

                                @Override
                                public void onNoAccountForForum() {
                                    if (getActivity() != null) {
                                        mPendingReportId = id;
                                        startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class),
                                                REQUEST_REPORT_POST);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Clears the pending id whether or not it could be sent, so a report is never sent twice.
     */
    private void reportPendingPost() {
        if (mPendingReportId != null && mCookie != null) {
            ActionUtil.reportPost(getActivity(), mPendingReportId, mTid, mCookie);
        }
        mPendingReportId = null;
    }

    /**
     * Needs a cookie. Posts deleted by their author are sent at once with the fixed delete_info
     * reason; otherwise the user picks a reason first. On success the post is removed from the
     * list by the pid of mSelectedPost.
     */
    private void deletePost(final boolean isDeleteByAuthor) {
        if (mCookie != null) {
            Response.Listener<String> tResponseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (isAdded()) {
                        if (StringUtils.isEmpty(response)) {
                            UiUtil.showToast(R.string.delete_failed);
                        } else {
                            try {
                                Gson gson = new Gson();
                                BizResult bizResult = gson.fromJson(response, BizResult.class);
                                if (bizResult.isSuccess()) {
                                    UiUtil.showToast(R.string.delete_success);

                                    if (mSelectedPost != null && mDetailListRequest != null) {
                                        mDetailListRequest.deleteSpecialPost(mSelectedPost.getPid());
                                    }
                                } else {
                                    UiUtil.showToast(R.string.delete_failed);
                                }
                            } catch (JsonSyntaxException e) {
                                LogUtils.errorReport(TAG, "TopicViewFragment.deletePost", null, null, response);
                            }
                        }
                    }
                }
            };
            Response.ErrorListener tResponseErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        UiUtil.showToast(R.string.delete_failed);
                    }
                }
            };

            Map<String, String> tAgreeParam = new HashMap<String, String>();
            tAgreeParam.put("fid", mFid);
            tAgreeParam.put("tid", mTid);
            tAgreeParam.put("pid", mSelectedPost.getPid());


            if (isDeleteByAuthor) {
                tAgreeParam.put("reason", getActivity().getString(R.string.delete_info));
                mDetailListRequest.sendDeleteRequest(Path.KEY_DELETE_POST, tAgreeParam, tResponseListener, tResponseErrorListener);
            } else {
                showDeleteReasonAndSendRequest(Path.KEY_DELETE_POST, tAgreeParam, tResponseListener, tResponseErrorListener);
            }
        }
    }

    /**
     * isDeleteByAuthor on the selected post chooses the direct path or the reason picker.
     */
    private void dealDeletePost() {
        if (isAdded()) {
            deletePost(mSelectedPost.isDeleteByAuthor());
        }
    }

    /**
     * Needs both cookie and topic. In the author case a confirm dialog appears; otherwise the user
     * picks a reason and then sees the same dialog. Both listeners clear mIsDeletingTopic, and on
     * success the hosting activity is finished.
     */
    private void deleteTopic() {
        if (mCookie != null && mTopic != null) {
            Response.Listener<String> tResponseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (isAdded()) {
                        mIsDeletingTopic = false;
                        if (StringUtils.isEmpty(response)) {
                            UiUtil.showToast(R.string.delete_failed);
                        } else {
                            try {
                                Gson gson = new Gson();
                                BizResult bizResult = gson.fromJson(response, BizResult.class);
                                if (bizResult.isSuccess()) {
                                    UiUtil.showToast(R.string.delete_success);
                                    getActivity().finish();
                                } else {
                                    UiUtil.showToast(R.string.delete_failed);
                                }
                            } catch (JsonParseException e) {
                                LogUtils.errorReport(TAG, "TopicViewFragment.deleteTopic", null, null, e.toString());
                                UiUtil.showToast(R.string.delete_failed);
                            }
                        }
                    }
                }
            };

            Response.ErrorListener tResponseErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        mIsDeletingTopic = false;
                        UiUtil.showToast(R.string.delete_failed);
                    }
                }
            };

            Map<String, String> tAgreeParam = new HashMap<String, String>();
            tAgreeParam.put("fid", mFid);
            tAgreeParam.put("tid", mTid);

            if (mFirstPost.isDeleteByAuthor()) {
                tAgreeParam.put("reason", getActivity().getString(R.string.delete_info));
                showDeleteTopicDialog(Path.KEY_DELETE_TOPIC, tAgreeParam, tResponseListener, tResponseErrorListener);
            } else {
                showDeleteReasonAndSendRequest(Path.KEY_DELETE_TOPIC, tAgreeParam, tResponseListener, tResponseErrorListener);
            }
        }
    }

    /**
     * Dismisses the dialog before checking mIsDeletingTopic, so a refused repeat still closes it.
     */
    private void showDeleteTopicDialog(final String tPath,
                                       final Map<String, String> tAgreeParam,
                                       final Response.Listener tResponseListener,
                                       final Response.ErrorListener tResponseErrorListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_reminder)
                .setMessage(R.string.delete_message)
                .setPositiveButton(R.string.delete_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (mIsDeletingTopic) {
                            UiUtil.showToast(R.string.toast_do_not_repeat_request);
                        } else {
                            mDetailListRequest.sendDeleteRequest(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
                        }
                    }
                })
                .setNegativeButton(R.string.delete_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Offers four reasons; the chosen text goes into the same parameter map as "reason". A topic
     * delete goes on to the confirm dialog, while a post delete is sent straight away.
     */
    private void showDeleteReasonAndSendRequest(final String tPath,
                                                final Map<String, String> tAgreeParam,
                                                final Response.Listener tResponseListener,
                                                final Response.ErrorListener tResponseErrorListener) {
        ListView tListView = new ListView(getActivity());
        final AlertDialog tAlertDialog = UiUtil.showCustomDialog(getActivity(), tListView);

        final ArrayList<String> tDeleteList = new ArrayList<String>() {
            {
                add(getActivity().getString(R.string.spam));
                add(getActivity().getString(R.string.ad_fraud));
                add(getActivity().getString(R.string.obscenity));
                add(getActivity().getString(R.string.other_reasons));
            }
        };

        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.list_item_report_and_delete, tDeleteList);

        tListView.setAdapter(mArrayAdapter);

        tListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tAgreeParam.put("reason", tDeleteList.get(position));

                if (tPath.equalsIgnoreCase(Path.KEY_DELETE_TOPIC)) {
                    tAlertDialog.dismiss();
                    showDeleteTopicDialog(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
                } else {
                    mDetailListRequest.sendDeleteRequest(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
                    tAlertDialog.dismiss();
                }
            }
        });
    }

    /**
     * The list's own state is saved so onViewCreated can restore the scroll position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tid", mTid);
        outState.putString("pid", mPid);
        outState.putBoolean("post_position", mIsPostPosition);
        outState.putParcelable("savedListView", mListView.getRefreshableView().onSaveInstanceState());
    }

    @Override
    public void onPause() {
        super.onPause();
        mFirstPostView.onPause();
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        mFirstPostView.onResume();
        BBSMiStatInterface.recordPageEnd();
    }

    /**
     * Starts the cookie fetch again after onStop cancelled it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getCookieTask != null && getCookieTask.isCancelled()) {
            ensureCookie();
        }
    }

    @Override
    public void onStop() {
        // Only a fetch still running is cancelled; onStart starts it again.
        if (getCookieTask.getStatus() != AsyncTask.Status.FINISHED) {
            getCookieTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Clears the flag before unregistering, so the receiver ignores anything delivered in between.
     */
    @Override
    public void onDestroy() {
        mNeedReplyCallbackReceiver = false;
        getActivity().unregisterReceiver(mReplyCallbackReceiver);
        mFirstPostView.onDestroy();
        super.onDestroy();
    }

    /**
     * Sends the opposite of the current state: with mLiked true, "type" is "off". The local state
     * and the reply bar change only when the server answers with error "0". No error listener is
     * given.
     */
    private void likeTopic() {
        if (mCookie != null) {
            Map<String, String> agreeParam = new HashMap<String, String>();
            agreeParam.put("tid", mTid);
            agreeParam.put("type", mLiked ? "off" : "on");
            queue.add(new CookieRequest(Request.Method.POST,
                    UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SET_LIKE)).toString(),
                    agreeParam, mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    if (!StringUtils.isEmpty(s)) {
                        try {
                            Gson gson = new Gson();
                            StatusInfo statusInfo = gson.fromJson(s, StatusInfo.class);
                            if ("0".equals(statusInfo.getError())) {
                                mLiked = !mLiked;
                                mReplyLayout.updateLike(mLiked);
                            }
                        } catch (JsonParseException e) {
                            LogUtils.errorReport(TAG, "TopicViewFragment.likeTopic JSON error", null, null, e.toString());
                        } catch (Exception e) {
                            LogUtils.errorReport(TAG, "TopicViewFragment.likeTopic error", null, null, e.toString());
                        }
                    }
                }
            }, null));
        }
    }

    /**
     * The favourite broadcast goes out only when adding, which is why mFavourited is read before
     * it is flipped: false before the flip means this call added the topic.
     */
    private void favouriteTopic() {
        if (mCookie != null) {
            Map<String, String> collectParam = new HashMap<String, String>();
            collectParam.put("tid", mTid);
            collectParam.put("type", mFavourited ? "off" : "on");
            queue.add(new CookieRequest(Request.Method.POST,
                    UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SET_FAVORATE)).toString(),
                    collectParam, mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    if (!StringUtils.isEmpty(s)) {
                        try {
                            Gson gson = new Gson();
                            StatusInfo statusInfo = gson.fromJson(s, StatusInfo.class);
                            if ("0".equals(statusInfo.getError())) {
                                UiUtil.showToast(mFavourited ? R.string.disfavorite_success : R.string.favorite_success);

                                if (!mFavourited && mTopic != null) {
                                    ActionUtil.sendBroadcastToFavorite(getActivity(),
                                            getActivity().getClass().getName(),
                                            UriUtil.formatUriFromTid(mTid).toString(),
                                            UriUtil.formatUriFromTid(mTid).toString(),
                                            mTopic.getSubject(),
                                            mImageUrl);
                                }

                                mFavourited = !mFavourited;
                                mActionBar.invalidateActionMenu();
                            }
                        } catch (JsonParseException e) {
                            LogUtils.errorReport(TAG, "TopicViewFragment.favourite JSON error", null, null, e.toString());
                        } catch (Exception e) {
                            LogUtils.errorReport(TAG, "TopicViewFragment.favourite error", null, null, e.toString());
                        }
                    }
                }
            }, null));
        }
    }

    /**
     * Most results call ensureCookie because the account may have changed; when a cookie is
     * already held, that only reloads the replies. Case 0 is REQUEST_REPLY_TOPIC.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    ensureCookie();
                    mTopicLoader.remoteLoad();
                }
                break;
            case REQUEST_REPLY_POST:
                if (resultCode == Activity.RESULT_OK) {
                    ensureCookie();
                    mPid = null;
                    mReplyLayout.showReplyView(null);
                }
                break;
            case REQUEST_UPDATE_LIKE_STATUS:
                if (resultCode == Activity.RESULT_OK) {
                    ensureCookie();
                    mReplyLayout.updateLike(mLiked);
                }
                break;
            case REQUEST_UPDATE_FAVOURITE_STATUS:
                if (resultCode == Activity.RESULT_OK) {
                    ensureCookie();
                    mActionBar.invalidateActionMenu();
                }
                break;
            case REQUEST_UPDATE_VOTE:
                if (resultCode == Activity.RESULT_OK) {
                    ensureCookie();
                    mVoteView.postVoteResult(mTid, mCookie);
                }
                break;
            // If the cookie is still missing, the async fetch sends the pending report from
            // onPostExecute. A cancelled result drops it.
            case REQUEST_REPORT_POST:
                if (resultCode == Activity.RESULT_OK) {
                    ensureCookie();
                    if (mCookie != null) {
                        reportPendingPost();
                    }
                } else {
                    mPendingReportId = null;
                }
                break;
            // The returned image list replaces the header's list only when both have the same
            // size.
            case REQUEST_SHOW_ORI_IMAGE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<ImageUrl> tImageUrls = data.getParcelableArrayListExtra("image_list");
                    if (tImageUrls.size() == mFirstPostView.getMessage().getImageList().size()) {
                        mFirstPostView.getMessage().setImageList(tImageUrls);
                    }
                }
                break;
            // Runs ensureCookie whatever the result code, unlike the cases above.
            case REQUEST_UPDATE_ITEM_LIKE_STATUS:
                ensureCookie();
                break;
            // The photo result uses mTempCameraFile, which onAttachPhoto set before the result came
            // back.
            case IntentExtra.REQUEST_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> paths = data.getStringArrayListExtra("image_list");
                    if (paths != null) {
                        mReplyLayout.addImage(paths);
                    }
                }
                break;
            case IntentExtra.REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK && mTempCameraFile != null) {
                    mReplyLayout.dealTakePhotoCallback(mTempCameraFile);
                }
                break;
            case IntentExtra.REQUEST_SETIING_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    ensureCookie();
                    replyTopic();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Its result comes back under case 0, which reloads the topic.
     */
    private void replyTopic() {
        ActionUtil.replyTopic(this, mTid, REQUEST_REPLY_TOPIC);
    }

    /**
     * Called once from updateTopic, when the topic has a vote and no view exists yet. Submitting
     * needs canVote and at least one selected option. After login it only refreshes status, while
     * after account setup REQUEST_UPDATE_VOTE submits the vote.
     */
    private void initVoteView() {
        mVoteView = (VoteView) mVoteViewStub.inflate();
        mVoteView.init(mTopic.getVote());
        mVoteView.setOnSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && mVoteView.canVote()) {
                    if (mVoteView.getSelectedCount() <= 0) {
                        UiUtil.showToast(R.string.vote_submit_failed);
                    } else if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                        mVoteView.postVoteResult(mTid, mCookie);
                    } else {
                        BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(),
                                new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                                    @Override
                                    public void onLoginSuccess() {
                                        super.onLoginSuccess();
                                        mCookie = BbsAccountManager.getInstance(getActivity()).getXiaomiAccountCookie();
                                    }

                                    @Override
                                    public void onLoginFailed(String desc) {
                                        super.onLoginFailed(desc);
                                        mCookie = null;
                                    }

                                    @Override
                                    public void onResponseSuccess() {
                                        updateSelfStatus();
                                    }

                                    @Override
                                    public void onNoAccountForForum() {
                                        if (getActivity() != null) {
                                            startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class),
                                                    REQUEST_UPDATE_VOTE);
                                        }
                                    }
                                });
                    }
                }
            }
        });
        checkVoted();
    }

    /**
     * Needs a cookie. The tid is built into the URL as a query parameter, and the answer goes to
     * mVoteCheckResponseListener.
     */
    private void checkVoted() {
        if (mCookie != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tid", mTid);
            queue.add(new CookieRequest(
                    UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_VOTE_CHECK), params).toString(),
                    mCookie, mVoteCheckResponseListener, null));
        }
    }

    /**
     * On error "0", the liked state is whatever the server's "type" says, "on" meaning liked;
     * parse errors are only printed.
     */
    private Response.Listener<String> likeResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            if (!StringUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    StatusInfo statusInfo = gson.fromJson(s, StatusInfo.class);
                    if ("0".equals(statusInfo.getError())) {
                        mLiked = "on".equals(statusInfo.getType());
                        mReplyLayout.setLike(mLiked);
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Mirrors likeResponseListener for favourites and rebuilds the popup menu so its title follows
     * the new state.
     */
    private Response.Listener<String> favouriteResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            if (!StringUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    StatusInfo statusInfo = gson.fromJson(s, StatusInfo.class);
                    if ("0".equals(statusInfo.getError())) {
                        mFavourited = "on".equals(statusInfo.getType());
                        mActionBar.invalidateActionMenu();
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The response's data field is parsed a second time into Vote.CheckInfo, and the result feeds
     * the vote view's voted state and options.
     */
    private Response.Listener<String> mVoteCheckResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            if (!StringUtils.isEmpty(s)) {
                try {
                    Gson gson = new Gson();
                    BaseResponse element = gson.fromJson(s, BaseResponse.class);
                    if (element.isSuccess()) {
                        Vote.CheckInfo voteCheckInfo = gson.fromJson(element.data, Vote.CheckInfo.class);
                        mVoteView.update(voteCheckInfo.getVoted(), voteCheckInfo.getOptions());
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only FIRST_POST_LOADER is created here and null is returned for any other ID; the other
     * loaders are started with mLoaderCallback.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case FIRST_POST_LOADER:
                loader = new FirstPostLoader(getActivity(), mTid, mErrorCallback);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (loader.getId() == FIRST_POST_LOADER && data != null) {
            updateFirstPost(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * The response is a JSON array of posts. The one flagged first becomes the header, and sticky
     * ones go into mStickyPost keyed by pid, so a repeated load overwrites them instead of
     * duplicating. The header is redrawn only when the new first post differs from the current
     * one. Any exception is logged and the response is dropped.
     */
    private void updateFirstPost(Object data) {
        String response = (String) data;
        if (response != null && !StringUtils.isEmpty(response)) {
            try {
                JSONArray tJsonArray = new JSONArray(response);
                int len = tJsonArray.length();
                for (int i = 0; i < len; i++) {
                    Post post = new Post((JSONObject) tJsonArray.get(i), true);
                    if (post.isFirst()) {
                        mNewerFirstPost = post;
                    } else if (post.sticky) {
                        mStickyPost.put(post.pid, post);
                    }
                }

                if (mNewerFirstPost != null && !mNewerFirstPost.equals(mFirstPost)) {
                    mFirstPost = mNewerFirstPost;
                    // Delete permission is refreshed here, and the popup menu is rebuilt so
                    // delete_topic shows or hides accordingly.
                    mCanDeleteTopic = mFirstPost.canBeDeleted();
                    if (mActionBar != null) {
                        mActionBar.invalidateActionMenu();
                    }
                    List<Segment> segments = mNewerFirstPost.msgSegments;
                    for (Segment segment : segments) {
                        if (segment != null && "img".equals(segment.type)) {
                            mImageUrl = segment.content;
                            break;
                        }
                    }

                    //更新第一个帖子的数据
                    mFirstPostView.updateFirstPost(mNewerFirstPost);

                    // 第一个帖子更新完毕
                    mFirstPostFinished = true;
                    onLoadFinished();
                }
            } catch (Exception e) {
                LogUtils.errorReport(TAG, "updateFirstPost", null, null, e.toString());
            }
        }
    }


    /**
     * Used for first posts delivered by the reply-list request. Unlike the JSON overload, it
     * leaves sticky posts and delete permission alone.
     */
    private void updateFirstPost(Post post) {
        mNewerFirstPost = post;
        if (mNewerFirstPost != null && !mNewerFirstPost.equals(mFirstPost)) {
            mFirstPost = mNewerFirstPost;
            List<Segment> segments = mNewerFirstPost.msgSegments;
            for (Segment segment : segments) {
                if (segment != null && "img".equals(segment.type)) {
                    mImageUrl = segment.content;
                    break;
                }
            }

            //更新第一个帖子的数据
            mFirstPostView.updateFirstPost(mNewerFirstPost);

            // 第一个帖子更新完毕
            mFirstPostFinished = true;
            onLoadFinished();

        }
    }

    private volatile boolean mFirstPostFinished;
    private volatile boolean mTopicFinished;


    /**
     * Acts only when the topic differs from the current one. mFid is set before the forum-node
     * loader starts, and initLoader reuses that loader on later calls. A sortid other than "0"
     * inflates the feedback view before its two loaders start, because their results are written
     * into it.
     */
    private void updateTopic(Topic topic) {
        if (topic != null && !topic.equals(mTopic)) {
            mTopic = topic;
            mFid = topic.getFid();
            getLoaderManager().initLoader(FORUM_NODE_LOADER, null, mLoaderCallback);
            mFirstPostView.updateTopic(mTopic);
            mReplyLayout.setReplies(mTopic.getReplies());
            mSubscribes.setVisibility(SubscribeManager.getInstance(getActivity())
                    .isSubscribed(mTopic.getTopic()) ? View.GONE : View.VISIBLE);

            if (mTopic.getVote() != null && mVoteView == null) {
                initVoteView();
            }

            // sortid other than "0" carries feedback data
            if (!"0".equals(mTopic.getSortid())) {
                // feedback below topic info
                if (mFeedbackView == null) {
                    mFeedbackView = (FeedbackView) mFeedbackViewStub.inflate();
                }
                getLoaderManager().initLoader(FEEDBACK_OPTION_LOADER, null, mLoaderCallback);
                getLoaderManager().initLoader(FEEDBACK_LOADER, null, mLoaderCallback);
            }

            mTopicFinished = true;
            onLoadFinished();
        }
    }

    /**
     * Creates the topic, reply, feedback, feedback-option and forum-node loaders and routes their
     * results. The feedback cases expect mFeedbackView to be inflated already, and updateTopic
     * inflates it before starting those loaders.
     */
    private LoaderManager.LoaderCallbacks<Object> mLoaderCallback = new LoaderManager.LoaderCallbacks<Object>() {
        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            Loader loader = null;
            switch (id) {
                case TOPIC_LOADER:
                    // This build is the English channel, so EnTopicLoader is always the one created.
                    if (Util.isEnglishChannel()) {
                        loader = new EnTopicLoader(getActivity(), mTid, mErrorCallback);
                    } else {
                        loader = new TopicLoader(getActivity(), mTid, mErrorCallback);
                    }
                    break;
                case REPLY_POST_LOADER:
                    loader = new ReplyPostLoader(getActivity(), mTid, mErrorCallback);
                    break;
                case FEEDBACK_LOADER:
                    loader = new FeedbackLoader(getActivity(), mTid);
                    break;
                case FEEDBACK_OPTION_LOADER:
                    loader = new FeedbackOptionLoader(getActivity());
                    break;
                case FORUM_NODE_LOADER:
                    loader = new ForumNodeLoader(getActivity());
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            switch (loader.getId()) {
                case TOPIC_LOADER:
                    updateTopic((Topic) data);
                    break;
                case FEEDBACK_LOADER:
                    mFeedbackView.setFeedback((Feedback) data);
                    break;
                case FEEDBACK_OPTION_LOADER:
                    mFeedbackView.initFeedbackOptions((Map) data);
                    break;
                // The forum list fills the header's forum info and sets the action bar's left
                // title to the target name the header reports.
                case FORUM_NODE_LOADER:
                    if (data != null) {
                        ForumNode[] forums = (ForumNode[]) data;
                        mFirstPostView.updateForums(forums);
                        mActionBar.setLeftTitle(mFirstPostView.getTargetName());
                        mActionBar.setLeftTitleTextColor(R.color.color_black_60);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }
    };

    /**
     * The pid from the broadcast is used only when no reply target is set. The flag is cleared
     * even when the fragment is detached, so a late broadcast cannot trigger a refresh later.
     */
    private BroadcastReceiver mReplyCallbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded() && mNeedReplyCallbackReceiver) {
                String pid = intent.getStringExtra("pid");
                mDetailListRequest.updateDataListAfterReply(mPid != null ? mPid : pid);
                mPid = null;
                mFirstPostLoader.onRemoteLoad();
            }
            mNeedReplyCallbackReceiver = false;
        }
    };

    /**
     * Makes sure only the first successful reply page calls onLoadFinished from showLoadFinished.
     */
    private volatile boolean mHasShowLoadFinished;

    private void showLoadFinished() {
        if (!mHasShowLoadFinished) {
            mHasShowLoadFinished = true;
            onLoadFinished();
        }
    }

    private List<Post> mPostList = new ArrayList<Post>();
    /**
     * Holds the sticky posts in mStickyPost's insertion order; it is rebuilt by updateDescendList
     * and initData.
     */
    private List<Post> mDescendList = new ArrayList<Post>();

    // 用置顶帖重建mDescendList
    private void updateDescendList() {
        mDescendList.clear();
        Iterator<Map.Entry<String, Post>> iter = mStickyPost.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Post> entry = iter.next();
            mDescendList.add(entry.getValue());
        }
    }

    @Override
    public void onScrollHead() {

    }

    /**
     * Fires only when the adapter already has rows and the request reports another page. The
     * footer shown here is hidden again in onResponseSuccess or onResponseFail.
     */
    @Override
    public void onScrollFoot() {
        int count = mListAdapter.getCount();
        if (count > 0) {
            try {
                if (mDetailListRequest.hasNextPage()) {
                    mListView.showRefreshFooter();
                    mDetailListRequest.sendRequest(mCookie, false);
                }
            } catch (Exception e) {
                LogUtils.errorReport(TAG, "onScrollFoot", null, null, e.toString());
            }
        }
    }

    /**
     * Passes the content pane's on-screen rectangle to each inflated ad view on every scroll
     * event.
     */
    @Override
    public void onScroll() {
        if (mAdViewArray[1] != null) {
            Rect visibleRect = new Rect();
            mContentPane.getGlobalVisibleRect(visibleRect);
            mAdViewArray[1].track(visibleRect);
        }

        if (mAdViewArray[0] != null) {
            Rect visibleRect = new Rect();
            mContentPane.getGlobalVisibleRect(visibleRect);
            mAdViewArray[0].track(visibleRect);
        }
    }

    /**
     * A fling shows the back-to-top hint unless the "back_top_hint_topic" preference is true; the
     * same key is given to the hint animation in onCreateView.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!PreferencesUtil.getBoolean(getActivity(), "back_top_hint_topic", false)
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mHint.setVisibility(View.VISIBLE);
            mHint.startAnimation(mHintAnimation);
        }
    }

    /**
     * 修改排序方式
     *
     * @param btnSort 点击按钮
     */
    public void onClickBtnSort(Button btnSort) {
        mDetailListRequest.clickUpdateOrderReverse();
        updatePostSortStatus(btnSort);
    }

    /**
     * An order value of 0 means ascending by date; any other value gets the descending icon and
     * text.
     */
    public void updatePostSortStatus(Button button) {
        button.setCompoundDrawablesWithIntrinsicBounds(mDetailListRequest.getOrderReverse() == 0 ? R.drawable.order_ascend
                : R.drawable.order_descend, 0, 0, 0);
        button.setText(mDetailListRequest.getOrderReverse() == 0 ? R.string.order_by_dateline
                : R.string.reverse_order_by_dateline);
    }


    // 初始化data数据
    private void initData() {
        mFirstUpdate = true;

        mDescendList.clear();
        Iterator<Map.Entry<String, Post>> iter = mStickyPost.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Post> entry = iter.next();
            mDescendList.add(entry.getValue());
        }
    }

    @Override
    public void onLikeClick() {
        if (isAdded()) {
            if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                likeTopic();
            } else {
                BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(),
                        new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                            @Override
                            public void onLoginSuccess() {
                                super.onLoginSuccess();
                                mCookie = BbsAccountManager.getInstance(getActivity()).getXiaomiAccountCookie();
                            }

                            @Override
                            public void onLoginFailed(String desc) {
                                super.onLoginFailed(desc);
                                mCookie = null;
                            }

                            @Override
                            public void onResponseSuccess() {
                                updateSelfStatus();
                                likeTopic();
                            }

                            @Override
                            public void onNoAccountForForum() {
                                if (getActivity() != null) {
                                    startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class),
                                            REQUEST_UPDATE_LIKE_STATUS);
                                }
                            }
                        });
            }
        }
    }

    /**
     * The view is updated at once, before the server answers; itemLikeRequest repeats the same
     * call when the request fails.
     */
    private void responseClickItemLike(PostInfoView postInfoView) {
        if (mIsLikeRequesting) {
            UiUtil.showToast(R.string.toast_do_not_repeat_request);
        } else {
            mListAdapter.updatePostInfoView(postInfoView);
            itemLikeRequest(postInfoView);
        }
    }

    /**
     * Sets both the post for later actions and the pid a following reply will target.
     */
    public void setPid(Post post, String pid){
        mSelectedPost=post;
        mPid = pid;
    }

    public void onClickItemLike(final PostInfoView postInfoView) {
        if (isAdded()) {
            if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                responseClickItemLike(postInfoView);
            } else {
                BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(),
                        new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                            @Override
                            public void onLoginSuccess() {
                                super.onLoginSuccess();
                                mCookie = BbsAccountManager.getInstance(getActivity()).getXiaomiAccountCookie();
                            }

                            @Override
                            public void onLoginFailed(String desc) {
                                super.onLoginFailed(desc);
                                mCookie = null;
                            }

                            @Override
                            public void onResponseSuccess() {
                                updateSelfStatus();
                                responseClickItemLike(postInfoView);
                            }

                            @Override
                            public void onNoAccountForForum() {
                                if (getActivity() != null) {
                                    startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class),
                                            REQUEST_UPDATE_ITEM_LIKE_STATUS);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Sends to a fixed path instead of one looked up through ApiManager. An empty answer, an error
     * other than "0", a parse failure or a network error each repeat the view update; success
     * leaves the view as it is.
     */
    public void itemLikeRequest(final PostInfoView postInfoView) {
        // Requires a cookie and a Post in the view's tag. Otherwise nothing is sent and
        // mIsLikeRequesting stays false; without a cookie the view is toggled back.
        if (mCookie != null && postInfoView.getTag() != null && postInfoView.getTag() instanceof Post) {

            final Post tItemPost = (Post) postInfoView.getTag();

            final Map<String, String> tAgreeParam = new HashMap<>();
            tAgreeParam.put("tid", tItemPost.tid);
            tAgreeParam.put("pid", tItemPost.pid);
            tAgreeParam.put("type", tItemPost.isLiked() ? "on" : "off");

            mIsLikeRequesting = true;

            queue.add(new CookieRequest(Request.Method.POST,
                    UriUtil.buildUri("/app/forum/setpostlike").toString(),
                    tAgreeParam, mCookie, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    if (isAdded()) {

                        mIsLikeRequesting = false;

                        if (StringUtils.isEmpty(s)) {
                            mListAdapter.updatePostInfoView(postInfoView);
                        } else {
                            try {
                                Gson tGson = new Gson();
                                StatusInfo statusInfo = tGson.fromJson(s, StatusInfo.class);
                                if (!"0".equals(statusInfo.getError())) {
                                    mListAdapter.updatePostInfoView(postInfoView);
                                }
                            } catch (JsonParseException e) {
                                mListAdapter.updatePostInfoView(postInfoView);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        mIsLikeRequesting = false;
                        mListAdapter.updatePostInfoView(postInfoView);
                    }
                }
            }));
        } else if (mCookie == null) {
            mListAdapter.updatePostInfoView(postInfoView);
        }
    }

    /**
     * Needs mTopic to be loaded. The draft goes to SyncService with the "post_reply" action, and
     * the receiver is armed so the sync callback refreshes the list.
     */
    @Override
    public void onReplyClick(CharSequence chars) {
        ReplyDraft d = new ReplyDraft(null, chars);
        d.setTid(mTopic.getTid());
        if (StringUtils.notEmpty(mPid)) {
            d.setPid(mPid);
        }

        Intent intent = new Intent(getActivity(), SyncService.class)
                .setAction("post_reply")
                .putExtra("message", d);
        getActivity().startService(intent);
        mNeedReplyCallbackReceiver = true;
    }

    private File mTempCameraFile;

    @Override
    public void onAttachImage() {
        ActionUtil.pickImage(this);
    }

    /**
     * When a camera permission request had to be started (request code 1), the camera is not
     * opened. Otherwise the temp file is kept for the REQUEST_TAKE_PHOTO result.
     */
    @Override
    public void onAttachPhoto() {
        boolean requesting = PermissionUtil.checkAndRequestPermission(getActivity(),
                Manifest.permission.CAMERA,
                1);
        if (!requesting) {
            mTempCameraFile = CameraUtil.takePhoto(this, R.string.start_camera_failed);
        }
    }

    /**
     * Selecting position header-count puts the first reply row at the top, below the header views.
     */
    @Override
    public void onRepliesClick() {
        if (isAdded()) {
            ListView listView = mListView.getRefreshableView();
            listView.setSelection(listView.getHeaderViewsCount());
        }
    }

    /**
     * Opens the reply view for the topic itself, so mPid is cleared; without an account, the
     * REQUEST_REPLY_POST result reopens it.
     */
    @Override
    public void onTextHintClick() {
        if (isAdded()) {
            if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                mPid = null;
                mReplyLayout.showReplyView(null);
            } else {
                BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(),
                        new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
                            @Override
                            public void onLoginSuccess() {
                                super.onLoginSuccess();
                                mCookie = BbsAccountManager.getInstance(getActivity()).getXiaomiAccountCookie();
                            }

                            @Override
                            public void onLoginFailed(String desc) {
                                super.onLoginFailed(desc);
                                mCookie = null;
                            }

                            @Override
                            public void onResponseSuccess() {
                                updateSelfStatus();
                                mPid = null;
                                mReplyLayout.showReplyView(null);
                            }

                            @Override
                            public void onNoAccountForForum() {
                                if (getActivity() != null) {
                                    startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class),
                                            REQUEST_REPLY_POST);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onCancel(Boolean isEdited) {
    }

    /**
     * The adapter gets the whole list returned by the request, not just the new page. The first
     * success also marks loading finished through showLoadFinished.
     */
    @Override
    public void onResponseSuccess(List<Post> resultList) {

        if (isAdded()) {
            mListView.hideRefreshFooter();
            mListAdapter.setPostList(resultList);
            mListAdapter.notifyDataSetChanged();
            showLoadFinished();
        }
    }

    @Override
    public void onResponseFail(String desc) {
        if (isAdded()) {
            mListView.hideRefreshFooter();
        }
    }

    @Override
    public void onRefreshDownUpdateView() {
        if (isAdded()) {
            mListView.refreshComplete();
        }
    }

    @Override
    public void onUpdateFirstPost(Post post) {
        if (isAdded()) {
            updateFirstPost(post);
        }
    }

    @Override
    public void onNetWorkNotAvailable() {
        if (isAdded()) {
            showEmpty();
        }
    }

    /**
     * Sets the flag whatever value is passed in.
     */
    @Override
    public void onUpdateDeleteStatus(boolean deleteStatus) {
        mIsDeletingTopic = true;
    }
}
