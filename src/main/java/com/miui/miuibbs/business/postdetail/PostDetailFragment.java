/*
 * Shows one post's detail screen. It has a header with the topic and first post, a paged list of
 * replies, and a reply bar at the bottom. When the activity is created, a loader fetches the topic
 * while PostDetailListRequest fetches the reply list; the request reports back through the
 * ResponseCallback methods, which fill the adapter and header. The account cookie mCookie is
 * shared by the list, like, report and delete requests. It comes from a background AsyncTask or
 * from login callbacks. Actions that need an account first run a login flow. If the forum account
 * is missing, they open account settings and resume in onActivityResult by request code.
 */
package com.miui.miuibbs.business.postdetail;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SyncService;
import com.miui.miuibbs.activity.AccountSettingActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.BizResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.provider.ReplyDraft;
import com.miui.miuibbs.provider.Segment;
import com.miui.miuibbs.provider.SoftKeyboardStateHelper;
import com.miui.miuibbs.provider.StatusInfo;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.provider.utility.EnTopicLoader;
import com.miui.miuibbs.provider.utility.SoapLoader;
import com.miui.miuibbs.provider.utility.TopicLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.CameraUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.ReplyLayout;
import com.miui.miuibbs.widget.TitleActionBar;
import com.miui.miuibbs.widget.UrlImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.utils.FileUtils;

public class PostDetailFragment extends Fragment implements OnScrollEdgeListener, ReplyLayout.OnReplyCallback, PostDetailListRequest.ResponseCallback {
    public static final String TAG = PostDetailFragment.class.getSimpleName();

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. REQUEST_REPLY_TOPIC
     * goes through ActionUtil.replyTopic. The other three are used when the account settings
     * screen is opened from a login flow.
     */
    public static final int REQUEST_REPLY_TOPIC = 0;
    public static final int REQUEST_REPLY_POST = 1;
    public static final int REQUEST_REPORT_POST = 2;
    public static final int REQUEST_UPDATE_ITEM_LIKE_STATUS = 3;

    /**
     * Context menu item ids, read back in onContextItemSelected. The order values 1, 2 and 5
     * passed to menu.add keep copy, report and delete in that order.
     */
    private static final int MENU_COPY = 2;
    private static final int MENU_REPORT = 3;
    private static final int MENU_DELETE = 6;
    /**
     * Id of the only loader started here. onCreateLoader and onLoadFinished both switch on it.
     */
    private static final int TOPIC_LOADER = 0;

    private RefreshListView refreshListView;

    private String mTid;
    private String mPid;
    private String mFid;
    /**
     * Pid of the list item last tapped. onReplyClick uses it once as the reply target and then
     * clears it. While set, it takes precedence over mPid.
     */
    private String mSomebodyPid;
    /**
     * Never reassigned here. onActivityCreated hands it to the list request's parameters.
     */
    private String mType = "";
    private Topic mTopic;
    /**
     * Set by a long-press in onCreateContextMenu and by onUpdateFirstPost. Read by copy, report,
     * delete and onTextHintClick, so those act on whichever post was set last.
     */
    private FolderPostBean mSelectedPost;
    /**
     * Null until the ensureCookie task or a login callback supplies it. List requests are still
     * sent with null when logged out, while like and delete requests do nothing without it.
     */
    private Map<String, String> mCookie;
    /**
     * Id of a post to report once the account settings screen returns OK. Any non-OK result clears
     * it, and reportPendingPost clears it after use.
     */
    private String mPendingReportId;
    private String mComeFrom;
    /**
     * The empty and error views are inflated lazily from the two stubs on first show and stay null
     * until then.
     */
    private View rlEmptyLayout;
    private View rlErrorLayout;
    private TextView tvErrorDesc;
    private ViewStub vsEmptyLayout;
    private ViewStub vsErrorLayout;
    private ProgressBar progressBar;
    //header

    private PostDetailHeaderView headerView;
    //content
    private SoapLoader mTopicLoader;
    private LoaderManager.LoaderCallbacks<Object> mLocalLoaderCallback = new LocalLoaderCallback();
    private ReplyLayout rlReplyLayout;
    //list view data adapter
    private PostDetailListAdapter mListAdapter;
    private RequestQueue mQueue;
    private boolean mIsLikeRequesting;  //判断是否正在发送请求，避免多次请求。默认为不发请求。
    private TitleActionBar titleActionBar;
    private String mImageUrl;
    /**
     * Makes showLoadFinished switch the layouts only on the first successful list response.
     */
    private boolean mHasShowLoadFinished;
    private PostDetailListRequest mPostDetailListRequest;
    /**
     * The latest cookie fetch. onStop cancels it and onStart restarts it if no cookie arrived.
     */
    private AsyncTask<Object, Void, Map<String, String>> mGetCookieTask;

    public PostDetailFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the fetch only when it was cancelled before yielding a cookie. A task that
        // finished with a null cookie is not cancelled, so it is not retried here.
        if (mCookie == null && mGetCookieTask != null && mGetCookieTask.isCancelled()) {
            ensureCookie();
        }
    }

    @Override
    public void onStop() {
        // A cancelled AsyncTask skips onPostExecute, so no list request is sent after the fragment
        // stops; onStart fetches the cookie again.
        if (mGetCookieTask != null) {
            mGetCookieTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result drops a pending report and defers to the superclass. No code below
        // runs on cancel.
        if (Activity.RESULT_OK != resultCode) {
            mPendingReportId = null;
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUEST_UPDATE_ITEM_LIKE_STATUS:
                // ensureCookie is asynchronous and does nothing if a cookie is already held. When
                // it does fetch, its onPostExecute reloads the list and flushes any pending
                // report.
                ensureCookie();
                break;
            case REQUEST_REPLY_TOPIC:
                ensureCookie();
                // Reloads the topic so the header and reply count reflect the new reply.
                mTopicLoader.remoteLoad();
                break;
            case REQUEST_REPLY_POST:
                ensureCookie();
                // Opens the reply bar with no author to address.
                rlReplyLayout.showReplyView(null);
                break;
            // Picker result: an "image_list" extra of file paths, which go to the reply bar. A
            // missing intent or list is ignored.
            case IntentExtra.REQUEST_PICK_IMAGE:
                if (data != null) {
                    List<String> tPaths = data.getStringArrayListExtra("image_list");
                    if (tPaths != null) {
                        rlReplyLayout.addImage(tPaths);
                    }
                }
                break;
            case IntentExtra.REQUEST_TAKE_PHOTO:
                // The file is set by onAttachPhoto. If it is null, the photo result is ignored.
                if (mTempCameraFile != null) {
                    rlReplyLayout.dealTakePhotoCallback(mTempCameraFile);
                }
                break;
            case REQUEST_REPORT_POST:
                ensureCookie();
                // If a cookie is already held, the report goes out now. Otherwise the cookie
                // task's onPostExecute calls reportPendingPost when the cookie arrives.
                if (mCookie != null) {
                    reportPendingPost();
                }
                break;
            case IntentExtra.REQUEST_SETIING_ACCOUNT:
                ensureCookie();
                replyTopic();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Armed by onReplyClick. The receiver clears it after any matching broadcast, so only the
     * first sync callback after a reply refreshes the list, and only while the fragment is added.
     */
    private boolean mNeedReplyCallbackReceiver;
    private File mTempCameraFile;
    /**
     * Registered in onCreate and unregistered in onDestroy. It passes the broadcast's "pid" extra
     * to the list request so the list can update after the reply.
     */
    private BroadcastReceiver mReplyCallbackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PostDetailFragment.this.isAdded() && mNeedReplyCallbackReceiver) {
                String tPid = intent.getStringExtra("pid");
                mPostDetailListRequest.updateDataListAfterReply(tPid);
            }
            mNeedReplyCallbackReceiver = false;
        }
    };

    private void replyTopic() {
        ActionUtil.replyTopic(this, mTid, REQUEST_REPLY_TOPIC);
    }

    /**
     * Pushes the first post to the header and remembers the content of its first "img" segment.
     * For segments text, img A, img B, mImageUrl becomes A. With no image segment, the earlier
     * value stays.
     */
    private void updateFirstPost(FolderPostBean folderPostBean) {
        if (folderPostBean != null) {
            headerView.updateFirstPost(folderPostBean);
            List<Segment> tSegments = folderPostBean.msgSegments;
            if (tSegments != null) {
                for (Segment segment : tSegments) {
                    if (segment != null && "img".equals(segment.type)) {
                        mImageUrl = segment.content;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Swaps progress, empty and error views for the list and reply bar. The flag limits this to
     * once, so later pages don't reset the layout.
     */
    private void showLoadFinished() {
        if (!mHasShowLoadFinished) {
            mHasShowLoadFinished = true;
            setEmptyLayoutVisible(false);
            setErrorLayoutVisible(false, "");
            progressBar.setVisibility(View.GONE);
            refreshListView.setVisibility(View.VISIBLE);
            rlReplyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollHead() {

    }

    /**
     * Loads the next page when the list reaches its bottom edge. Offline, it shows a toast
     * instead. Without a next page, nothing happens. The false flag contrasts with the true passed
     * by initial loads and pull-to-refresh.
     */
    @Override
    public void onScrollFoot() {
        if (NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()) {
            UiUtil.showToast(R.string.net_work_error);
        } else if (mPostDetailListRequest.hasNextPage()) {
            refreshListView.showRefreshFooter();
            mPostDetailListRequest.sendRequest(mCookie, false);
        }

    }

    @Override
    public void onLikeClick() {

    }

    /**
     * updateQAndAPostInfoView is called once before the request and again on each failure path in
     * itemLikeRequest. The change shows at once and is reversed when the like is not confirmed.
     */
    public void onClickItemLike(final PostInfoView postInfoView) {
        if (!isAdded()) {
            return;
        }
        if (BbsAccountManager.getInstance(getActivity()).isLogin()) {

            if (mIsLikeRequesting) {
                UiUtil.showToast(R.string.toast_do_not_repeat_request);
            } else {
                mListAdapter.updateQAndAPostInfoView(postInfoView);
                itemLikeRequest(postInfoView);
            }
        } else {
            // onLoginSuccess stores the cookie and onResponseSuccess reloads the list and sends
            // the like. With no forum account, account settings opens with
            // REQUEST_UPDATE_ITEM_LIKE_STATUS; its OK result only fetches the cookie and does not
            // resend the like.
            BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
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
                    if (mIsLikeRequesting) {
                        UiUtil.showToast(R.string.toast_do_not_repeat_request);
                    } else {
                        mListAdapter.updateQAndAPostInfoView(postInfoView);
                        itemLikeRequest(postInfoView);
                    }
                }

                @Override
                public void onNoAccountForForum() {
                    if (getActivity() != null) {
                        startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class), REQUEST_UPDATE_ITEM_LIKE_STATUS);
                    }
                }
            });
        }
    }

    /**
     * Sends the like for the FolderPostBean stored as the view's tag. With no cookie, the earlier
     * view change is reversed. With a missing or other tag, it returns without reversing.
     */
    public void itemLikeRequest(final PostInfoView postInfoView) {
        if (mCookie == null || postInfoView.getTag() == null || !(postInfoView.getTag() instanceof FolderPostBean)) {
            if (mCookie == null) {
                mListAdapter.updateQAndAPostInfoView(postInfoView);
            }
            return;
        }
        final FolderPostBean tItemPost = (FolderPostBean) postInfoView.getTag();
        Map<String, String> tAgreeParam = new HashMap<>();
        tAgreeParam.put("tid", tItemPost.tid);
        tAgreeParam.put("pid", tItemPost.pid);
        // The type is chosen from isLiked() on the tagged bean at send time: "on" when true, "off"
        // otherwise.
        tAgreeParam.put("type", tItemPost.isLiked() ? "on" : "off");
        // Blocks further like clicks until a response or error arrives. Both listeners return
        // early without clearing it if the fragment is no longer added.
        mIsLikeRequesting = true;
        mQueue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SET_POST_LIKE)).toString(), tAgreeParam, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!PostDetailFragment.this.isAdded()) {
                    return;
                }
                mIsLikeRequesting = false;
                if (StringUtils.isEmpty(s)) {
                    mListAdapter.updateQAndAPostInfoView(postInfoView);
                } else {
                    try {
                        Gson tGson = new Gson();
                        StatusInfo tStatusInfo = tGson.fromJson(s, StatusInfo.class);

                        // Any error code other than "0" counts as failure, as do an empty body and
                        // unparsable JSON. Each failure reverses the view.
                        if (!"0".equals(tStatusInfo.getError())) {
                            mListAdapter.updateQAndAPostInfoView(postInfoView);
                        }
                    } catch (JsonParseException e) {
                        mListAdapter.updateQAndAPostInfoView(postInfoView);
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!PostDetailFragment.this.isAdded()) {
                    return;
                }
                mIsLikeRequesting = false;
                mListAdapter.updateQAndAPostInfoView(postInfoView);
            }
        }));
    }


    /**
     * Does nothing until the topic loader has produced mTopic. The reply target is the tapped
     * item's pid, used once, then mPid. With neither, the draft carries only the tid. SyncService
     * posts the draft, and the armed receiver refreshes the list afterwards.
     */
    @Override
    public void onReplyClick(CharSequence chars) {
        if (mTopic != null) {
            ReplyDraft tReplyDraft = new ReplyDraft(null, chars);
            tReplyDraft.setTid(mTopic.getTid());
            if (StringUtils.notEmpty(mSomebodyPid)) {
                tReplyDraft.setPid(mSomebodyPid);
                mSomebodyPid = null;
            } else if (StringUtils.notEmpty(mPid)) {
                tReplyDraft.setPid(mPid);
            }
            Intent tIntent = new Intent(getActivity(), SyncService.class).setAction("post_reply").putExtra("message", tReplyDraft);
            getActivity().startService(tIntent);
            mNeedReplyCallbackReceiver = true;
        }
    }

    @Override
    public void onAttachImage() {
        ActionUtil.pickImage(this);
    }

    @Override
    public void onAttachPhoto() {
        // The camera is opened only when checkAndRequestPermission returns false. On true, nothing
        // further happens in this method.
        boolean tRequesting = PermissionUtil.checkAndRequestPermission(getActivity(), Manifest.permission.CAMERA, 1);
        if (!tRequesting) {
            mTempCameraFile = CameraUtil.takePhoto(this, R.string.start_camera_failed);
        }
    }

    @Override
    public void onRepliesClick() {
        // Scrolls to the first adapter item, which sits just after the header views. With one
        // header, that is position 1.
        ListView tListView = refreshListView.getRefreshableView();
        tListView.setSelection(tListView.getHeaderViewsCount());
    }

    @Override
    public void onTextHintClick() {
        if (!isAdded()) {
            return;
        }
        if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
            // With mPid set, the reply is addressed to the author of mSelectedPost. That post is
            // normally the first post set by onUpdateFirstPost, or the post last long-pressed.
            rlReplyLayout.showReplyView((mPid != null) ? mSelectedPost.author : null);
        } else {
            BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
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
                    rlReplyLayout.showReplyView((mPid != null) ? mSelectedPost.author : null);
                }

                @Override
                public void onNoAccountForForum() {
                    // With no forum account, settings opens with REQUEST_REPLY_POST, whose OK
                    // result opens the reply bar without an author.
                    if (getActivity() != null) {
                        startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class), REQUEST_REPLY_POST);
                    }
                }
            });
        }
    }

    @Override
    public void onCancel(Boolean isEdited) {
        if (isEdited) {
        }
    }

    /**
     * The argument keys match those read in onCreate and written by onSaveInstanceState. A
     * recreated fragment therefore reads its saved state instead of the original arguments.
     */
    public static PostDetailFragment newInstance(String tid, String pid, String comeFrom) {
        PostDetailFragment tFragment = new PostDetailFragment();
        Bundle tBundle = new Bundle();
        tBundle.putString("tid", tid);
        tBundle.putString("pid", pid);
        tBundle.putString("come_from", comeFrom);
        tFragment.setArguments(tBundle);
        return tFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tid", mTid);
        outState.putString("pid", mPid);
        outState.putString("come_from", mComeFrom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Volley queue comes from the application object and is shared beyond this fragment.
        mQueue = ((BbsApplication) getActivity().getApplicationContext()).getQueue();
        if (savedInstanceState != null) {
            mTid = savedInstanceState.getString("tid");
            mPid = savedInstanceState.getString("pid");
            mComeFrom = savedInstanceState.getString("come_from");
        } else {
            Bundle tArguments = getArguments();
            // Without saved state or arguments, onCreate returns before registering the reply
            // receiver.
            if (tArguments == null) {
                return;
            }
            mTid = tArguments.getString("tid");
            mPid = tArguments.getString("pid");
            mComeFrom = tArguments.getString("come_from");
        }
        IntentFilter replyCallbackFilter = new IntentFilter();
        replyCallbackFilter.addAction("miui.intent.action.SYNC_SERVICE_CALLBACK");
        getActivity().registerReceiver(mReplyCallbackReceiver, replyCallbackFilter);
    }

    @Override
    public void onDestroy() {
        mNeedReplyCallbackReceiver = false;
        getActivity().unregisterReceiver(mReplyCallbackReceiver);
        headerView.onDestroy();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters. The header must exist before initRefreshListView adds it to the list, and
        // the reply bar before the keyboard listener uses it. The list request created here is
        // configured later in onActivityCreated.
        View tRoot = inflater.inflate(R.layout.fragment_q_and_a_detail, container, false);
        initNoDataLayout(tRoot);
        initReplyLayout(tRoot);
        initListViewHeader(inflater);
        initRefreshListView(tRoot);
        addSoftKeyboardStateListenerForView(tRoot);
        mPostDetailListRequest = new PostDetailListRequest(getActivity());
        return tRoot;
    }

    private void initNoDataLayout(View root) {
        progressBar = (ProgressBar) root.findViewById(android.R.id.progress);
        vsErrorLayout = (ViewStub) root.findViewById(R.id.vsErrorLayout);
        vsEmptyLayout = (ViewStub) root.findViewById(R.id.vsEmptyLayout);
    }

    private void initReplyLayout(View root) {
        rlReplyLayout = (ReplyLayout) root.findViewById(R.id.replyLayout);
        rlReplyLayout.setActionVisible(false);
        rlReplyLayout.setReplyCallback(this);
    }

    private void initListViewHeader(LayoutInflater inflater) {
        // Inflated without a parent, because it is attached later as a list header.
        headerView = (PostDetailHeaderView) inflater.inflate(R.layout.header_post_detail, null);
        // "common" hides the header's title and labels the jump link as the origin post. Any other
        // value labels it as the origin answer.
        if ("common".equals(mComeFrom)) {
            headerView.hideTitleLayout();
            headerView.setgotoOriginQuestionText(R.string.see_origin_post);
        } else {
            headerView.setgotoOriginQuestionText(R.string.see_origin_answer);
        }
        headerView.setOnReportClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(mPid);
            }
        });
        headerView.setOnLikeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItemLike(headerView.getPostInfoView());
            }
        });

        headerView.setOnGotoOriginHeaderPositionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoOriginPost(false);
            }
        });

        headerView.setOnGotoOriginPostPositionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoOriginPost(true);
            }
        });
    }

    /**
     * postPosition is false from the header-position link and true from the post-position link.
     * For "answer", the detail screen opens with answer=false. Otherwise it opens with the
     * "show_topic" action.
     */
    private void gotoOriginPost(boolean postPosition) {
        if ("answer".equals(mComeFrom)) {
            Intent tIntent = new Intent(getActivity(), QAndADetailActivity.class);
            tIntent.putExtra("tid", mTid);
            tIntent.putExtra("post_position", postPosition);
            tIntent.putExtra("answer", false);
            startActivity(tIntent);
        } else {
            Intent tIntent = new Intent(getActivity(), QAndADetailActivity.class);
            tIntent.setAction("show_topic");
            tIntent.putExtra("tid", mTid);
            tIntent.putExtra("post_position", postPosition);
            startActivity(tIntent);
        }
    }

    private void initRefreshListView(View root) {
        refreshListView = (RefreshListView) root.findViewById(R.id.refreshListView);
        refreshListView.setRefreshable(true);
        refreshListView.setOnScrollEdgeListener(this);
        refreshListView.getRefreshableView().setDividerHeight(0);
        // The header is added before setAdapter, which older Android versions of ListView require.
        // Because of that header, adapter positions are shifted by getHeaderViewsCount elsewhere.
        refreshListView.getRefreshableView().addHeaderView(headerView);
        mListAdapter = new PostDetailListAdapter(this);
        refreshListView.getRefreshableView().setAdapter(mListAdapter);
        // Registering the inner ListView routes long-presses to onCreateContextMenu with
        // AdapterContextMenuInfo.
        registerForContextMenu(refreshListView.getRefreshableView());
        refreshListView.getRefreshableView().setHeaderDividersEnabled(false);
        refreshListView.getRefreshableView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    private void addSoftKeyboardStateListenerForView(View view) {
        SoftKeyboardStateHelper tSoftKeyboardStateHelper = new SoftKeyboardStateHelper(view);
        // Opening the keyboard hides the attachment panel, and closing it shows the action row
        // again, so the two never fill the bar together.
        tSoftKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened() {
                rlReplyLayout.hideAttachView();
            }

            @Override
            public void onSoftKeyboardClosed() {
                rlReplyLayout.showActionView();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // The loader is cast to SoapLoader so remoteLoad can be called later. The request
        // parameters start at page 0 and the callback is set before initListData sends the first
        // request.
        mTopicLoader = (SoapLoader) this.getLoaderManager().initLoader(TOPIC_LOADER, null, mLocalLoaderCallback);
        mPostDetailListRequest.setRequestParams(mTid, mPid, mType, 0);
        mPostDetailListRequest.setResponseCallback(this);
        initListener();
        initListData();
    }

    private void initActionBar() {
        // Assumes the host activity is PostDetailActivity, and needs refreshListView from
        // onCreateView for scroll-to-top.
        titleActionBar = ((PostDetailActivity) getActivity()).getTitleActionBar();
        if ("answer".equals(mComeFrom)) {
            titleActionBar.setLeftTitle(R.string.title_answer_detail);
        } else {
            titleActionBar.setLeftTitle(R.string.title_post_detail);
        }
        titleActionBar.setLeftTitleTextColor(R.color.color_black_60);
        titleActionBar.setIcon(R.drawable.left_array_normal);
        titleActionBar.showBottomLine();
        titleActionBar.setViewCanScrollTop(refreshListView.getRefreshableView());
    }


    private void initListener() {
        refreshListView.setRefreshListener(new IRefreshView.OnRefreshListener() {
            @Override
            public void doRefreshInBackground() {
                if (NetWorkStatusManager.getInstance(getActivity()).isNetworkConnected()) {
                    mPostDetailListRequest.sendRequest(mCookie, true);
                } else {
                    UiUtil.showToast(R.string.net_work_error);
                }
            }
        });
        refreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only FolderPostBean items respond. Type 3 items open the reply bar with no
                // author and leave mSomebodyPid unchanged. Other items target their own author and
                // pid.
                if (parent.getAdapter() != null && parent.getAdapter().getItem(position) != null && parent.getAdapter().getItem(position) instanceof FolderPostBean) {
                    FolderPostBean tPost = (FolderPostBean) parent.getAdapter().getItem(position);
                    String tAuthor = null;
                    if (tPost.itemType != 3) {
                        tAuthor = tPost.author;
                        mSomebodyPid = tPost.pid;
                    }
                    reply(tAuthor);
                }
            }
        });
    }

    /**
     * Offline, it shows the empty layout, which retries when tapped. With a cookie, the list loads
     * directly. Otherwise getCookie decides.
     */
    private void initListData() {
        if (NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()) {
            showEmpty();
        } else if (mCookie != null) {
            mPostDetailListRequest.sendRequest(mCookie, true);
        } else {
            getCookie();
        }
    }

    /**
     * When logged in, the cookie task sends the list request itself once the cookie arrives; if
     * the task yields null, no list request goes out from here. When logged out, the list loads
     * without a cookie.
     */
    private void getCookie() {
        if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
            ensureCookie();
        } else {
            mPostDetailListRequest.sendRequest(mCookie, true);
        }
    }

    private void ensureCookie() {
        if (mCookie == null) {
            // The task holds the activity through a SoftReference, and the cookie lookup runs off
            // the main thread. If the reference has been cleared, the result is null.
            SoftReference<Context> tSoftReference = new SoftReference<Context>(getActivity());
            mGetCookieTask = new AsyncTask<Object, Void, Map<String, String>>() {
                @Override
                protected Map<String, String> doInBackground(Object... params) {
                    return tSoftReference == null || tSoftReference.get() == null ? null : BbsAccountManager.getInstance(tSoftReference.get()).getAccountCookie();
                }

                @Override
                protected void onPostExecute(Map<String, String> cookie) {
                    // Skipped when the fragment is detached or no cookie came back. A cancelled
                    // task never reaches this method, as onStop relies on.
                    if (cookie != null && PostDetailFragment.this.isAdded()) {
                        mCookie = cookie;
                        mPostDetailListRequest.sendRequest(mCookie, true);
                        reportPendingPost();
                    }
                }
            }.execute();
        }
    }

    /**
     * Clears the pending id in every case. A report whose cookie is still missing is dropped, not
     * kept.
     */
    private void reportPendingPost() {
        if (mPendingReportId != null && mCookie != null) {
            ActionUtil.reportPost(getActivity(), mPendingReportId, mTid, mCookie);
        }
        mPendingReportId = null;
    }

    /**
     * After login, it reloads the list from the start with the new cookie. Without a cookie it
     * does nothing.
     */
    private void updateSelfStatus() {
        if (mCookie != null) {
            mPostDetailListRequest.sendRequest(mCookie, true);
        }
    }


    /**
     * Flips the order in the request, then redraws the button. getOrderReverse 0 gives the
     * ascending icon with date-order text, and any other value gives descending.
     */
    public void onClickBtnSort(Button btnSort) {
        mPostDetailListRequest.clickUpdateOrderReverse();
        updatePostSortStatus(btnSort);
    }

    public void updatePostSortStatus(Button btnSort) {
        int tDrawableLeft = (mPostDetailListRequest.getOrderReverse() == 0) ? R.drawable.order_ascend : R.drawable.order_descend;
        btnSort.setCompoundDrawablesWithIntrinsicBounds(tDrawableLeft, 0, 0, 0);
        btnSort.setText((mPostDetailListRequest.getOrderReverse() == 0) ? R.string.order_by_dateline : R.string.reverse_order_by_dateline);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        setErrorLayoutVisible(false, "");
        setEmptyLayoutVisible(false);
        rlReplyLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {
        progressBar.setVisibility(View.GONE);
        setErrorLayoutVisible(false, "");
        setEmptyLayoutVisible(true);
        rlReplyLayout.setVisibility(View.GONE);
    }

    private void showError(String hint) {
        setErrorLayoutVisible(true, hint);
    }

    /**
     * Before the stub is inflated, hiding does nothing and showing runs ShowErrorLayoutThread
     * through runOnUiThread. That runs at once on the UI thread or is posted from any other
     * thread. The hint text is set only on that first show; later calls change visibility only.
     */
    private void setErrorLayoutVisible(boolean isVisible, String hint) {
        if (rlErrorLayout != null) {
            rlErrorLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (isVisible && getActivity() != null) {
            getActivity().runOnUiThread(new ShowErrorLayoutThread(hint));
        }
    }

    /**
     * The stub is inflated on first show. After that, only visibility changes, and a tap on the
     * layout retries both loads.
     */
    private void setEmptyLayoutVisible(boolean isVisible) {
        if (rlEmptyLayout != null) {
            rlEmptyLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (isVisible) {
            rlEmptyLayout = vsEmptyLayout.inflate();
            rlEmptyLayout.setVisibility(View.VISIBLE);
            rlEmptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickEmptyLayoutUpdateData();
                }
            });
        }
    }

    /**
     * Rechecks the network first. When online, it reloads both the topic and the list.
     */
    private void clickEmptyLayoutUpdateData() {
        if (NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()) {
            showEmpty();
        } else {
            mTopicLoader.remoteLoad();
            mPostDetailListRequest.sendRequest(mCookie, true);
        }
    }

    /**
     * Inflates the error stub and shows the hint. It also hides progress, the empty layout and the
     * reply bar, so the error view is the only state left on screen.
     */
    private class ShowErrorLayoutThread implements Runnable {
        private String mHint;

        private ShowErrorLayoutThread(String hint) {
            mHint = hint;
        }

        @Override
        public void run() {
            rlErrorLayout = vsErrorLayout.inflate();
            tvErrorDesc = (TextView) rlErrorLayout.findViewById(R.id.error_hint);
            tvErrorDesc.setText(mHint);
            rlErrorLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            setEmptyLayoutVisible(false);
            rlReplyLayout.setVisibility(View.GONE);
        }
    }

    private class LocalLoaderCallback implements LoaderManager.LoaderCallbacks<Object> {
        /**
         * Loader errors go to showError, which may post the inflation to the UI thread.
         */
        private SoapLoader.ErrorCallback mErrorCallback = new SoapLoader.ErrorCallback() {
            @Override
            public void onErrorCallback(String s) {
                showError(s);
            }
        };

        @Override
        public Loader<Object> onCreateLoader(int i, Bundle bundle) {
            SoapLoader loader = null;
            switch (i) {
                case TOPIC_LOADER:
                    // The English channel gets EnTopicLoader; all other channels get TopicLoader,
                    // both for the current tid.
                    loader = Util.isEnglishChannel() ? new EnTopicLoader(getActivity(), mTid, mErrorCallback) : new TopicLoader(getActivity(), mTid, mErrorCallback);
                    break;

            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object o) {
            switch (loader.getId()) {
                case TOPIC_LOADER:
                    if (isAdded()) {
                        updateTopic((Topic) o);
                    }
                    break;
            }
        }

        private void updateTopic(Topic topic) {
            // Skips a topic that Topic.equals matches to the current one, so a reload with the
            // same data doesn't redraw the header. The forum id kept here is later sent with
            // delete requests.
            if (topic != null && !topic.equals(mTopic)) {
                mTopic = topic;
                mFid = mTopic.getFid();
                headerView.updateTopic(mTopic);
                rlReplyLayout.setReplies(mTopic.getReplies());
            }
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int tClickPosition = adapterContextMenuInfo.position;
        int tHeaderViewsCount = refreshListView.getRefreshableView().getHeaderViewsCount();
        // If the menu already holds an item with UrlContextMenuInfo, the long-press was on an
        // image, so post items are not added. Positions inside the header are also skipped.
        if (!isContainUrlImageView(menu) && tClickPosition >= tHeaderViewsCount) {
            // The list position is shifted past the headers. With one header, position 3 maps to
            // adapter item 2.
            mSelectedPost = (FolderPostBean) mListAdapter.getItem(tClickPosition - tHeaderViewsCount);
            // Item types 1, 2 and 3 get no menu. For the rest, report is hidden on the English
            // channel and delete depends on canBeDeleted.
            if (mSelectedPost.itemType != 1 && mSelectedPost.itemType != 2 && mSelectedPost.itemType != 3) {
                menu.add(0, MENU_COPY, 1, getString(R.string.copy));
                if (!Util.isEnglishChannel()) {
                    menu.add(0, MENU_REPORT, 2, getString(R.string.report_post));
                }
                dealDeleteItemVisibility(menu);
            }
        }
    }

    private boolean isContainUrlImageView(ContextMenu menu) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            final MenuItem item = menu.getItem(i);
            ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
            if (menuInfo instanceof UrlImageView.UrlContextMenuInfo) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // Post items carry AdapterContextMenuInfo and image items carry UrlContextMenuInfo.
        // MENU_DELETE runs the delete and then returns the superclass's result.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            switch (item.getItemId()) {
                case MENU_COPY:
                    copy();
                    return true;
                case MENU_REPORT:
                    report(mSelectedPost.pid);
                    return true;
                case MENU_DELETE:
                    dealDeletePost();
                    break;
            }
        } else if (menuInfo instanceof UrlImageView.UrlContextMenuInfo) {
            final String url = ((UrlImageView.UrlContextMenuInfo) menuInfo).url;
            switch (item.getItemId()) {
                case R.id.save:
                    FileUtils.downLoadFile(getActivity(), url);
                    return true;
                case R.id.qrcode:
                    ImageUtils.decodeQRcode(getActivity(), url);
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Same login pattern as the like and report flows. With no forum account, settings opens with
     * REQUEST_REPLY_POST, and its OK result opens the reply bar without an author.
     */
    public void reply(String author) {
        if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
            rlReplyLayout.showReplyView(author);
        } else {
            BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {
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
                    rlReplyLayout.showReplyView(author);
                }

                @Override
                public void onNoAccountForForum() {
                    if (getActivity() != null) {
                        startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class), REQUEST_REPLY_POST);
                    }
                }
            });
        }
    }

    /**
     * Joins the content of every segment except "img" and "video" with no separator. Text "a",
     * img, text "b" copies "ab". With null segments, nothing is copied.
     */
    private void copy() {
        List<Segment> tSegments = mSelectedPost.msgSegments;
        if (tSegments != null) {
            StringBuilder tBuilder = new StringBuilder();
            for (Segment s : tSegments) {
                if (!"img".equals(s.type) && !"video".equals(s.type)) {
                    tBuilder.append(s.content);
                }
            }
            ActionUtil.copyToClipboard(getActivity(), tBuilder.toString());
        }
    }

    /**
     * When logged in, the report opens at once with the current cookie. When the forum account is
     * missing, the id is parked in mPendingReportId and sent after the settings screen returns OK.
     */
    private void report(final String id) {
        if (isAdded() && Util.isActivityAvailable(getActivity())) {
            if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
                ActionUtil.reportPost(getActivity(), id, mTid, mCookie);
            } else {
                BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()) {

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
                            startActivityForResult(new Intent(getActivity(), AccountSettingActivity.class), REQUEST_REPORT_POST);

                        }
                    }
                });
            }
        }
    }

    private void dealDeleteItemVisibility(ContextMenu menu) {

        if (mSelectedPost.canBeDeleted()) {
            menu.add(0, MENU_DELETE, 5, getString(R.string.delete_post));
        }
    }

    /**
     * Does nothing without a cookie. Author deletes send a fixed reason string. Other deletes ask
     * for a reason in a dialog before sending.
     */
    private void deletePost(boolean isDeleteByAuthor) {
        if (mCookie != null) {
            Response.Listener<String> tResponseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    if (!isAdded()) {
                        return;
                    }
                    if (StringUtils.isEmpty(s)) {
                        UiUtil.showToast(R.string.delete_failed);
                    } else {
                        try {
                            Gson tGson = new Gson();
                            BizResult bizResult = tGson.fromJson(s, BizResult.class);
                            // On success, the selected post's pid is removed from the loaded list.
                            // A body that fails to parse is logged through LogUtils and shows no
                            // toast.
                            if (bizResult.isSuccess()) {
                                UiUtil.showToast(R.string.delete_success);
                                if (mSelectedPost != null) {
                                    mPostDetailListRequest.deleteSpecailPost(mSelectedPost.getPid());
                                }
                            } else {
                                UiUtil.showToast(R.string.delete_failed);
                            }
                        } catch (JsonSyntaxException ignored) {
                            LogUtils.errorReport(TAG, "TopicViewFragment.deletePost", null, null, s);
                        }
                    }
                }
            };
            Response.ErrorListener tResponseErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (isAdded()) {
                        UiUtil.showToast(R.string.delete_failed);
                    }
                }
            };
            final String tPath = Path.KEY_DELETE_POST;
            final Map<String, String> tAgreeParam = new HashMap<>();
            tAgreeParam.put("fid", mFid);
            tAgreeParam.put("tid", mTid);
            tAgreeParam.put("pid", mSelectedPost.getPid());
            if (isDeleteByAuthor) {
                tAgreeParam.put("reason", getActivity().getString(R.string.delete_info));
                mPostDetailListRequest.sendDeleteRequest(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
            } else {
                showDeleteReasonAndSendRequest(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
            }
        }
    }

    private void dealDeletePost() {
        if (isAdded()) {
            deletePost(mSelectedPost.isDeleteByAuthor());
        }
    }

    /**
     * The dialog lists four reasons. The chosen label text itself becomes the "reason" parameter.
     * Closing the dialog without choosing sends nothing.
     */
    private void showDeleteReasonAndSendRequest(final String tPath, final Map<String, String> tAgreeParam, final Response.Listener tResponseListener, final Response.ErrorListener tResponseErrorListener) {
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

        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_report_and_delete, tDeleteList);
        tListView.setAdapter(mArrayAdapter);
        tListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tAgreeParam.put("reason", tDeleteList.get(position));
                mPostDetailListRequest.sendDeleteRequest(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
                tAlertDialog.dismiss();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause, resume and destroy are all forwarded to the header view.
        headerView.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        headerView.onResume();
    }

    /**
     * The first back press closes the attachment panel and restores the action row. Otherwise the
     * host activity finishes.
     */
    public void onBackPressed() {
        if (rlReplyLayout.isAttachViewVisible()) {
            rlReplyLayout.hideAttachView();
            rlReplyLayout.showActionView();
        } else {
            getActivity().finish();
        }
    }


    /**
     * The list passed in replaces the adapter's data. The load-more footer shown by onScrollFoot
     * is hidden, and the first success reveals the list and reply bar.
     */
    @Override
    public void onResponseSuccess(List<FolderPostBean> resultList) {
        if (isAdded()) {
            refreshListView.hideRefreshFooter();
            mListAdapter.setDataList(resultList);
            mListAdapter.notifyDataSetChanged();
            showLoadFinished();
        }
    }

    /**
     * A failure only hides the footer. No error layout is shown for list failures.
     */
    @Override
    public void onResponseFail(String desc) {
        if (isAdded()) {
            refreshListView.hideRefreshFooter();
        }
    }

    /**
     * Ends the pull-to-refresh animation started by the refresh listener.
     */
    @Override
    public void onRefreshDownUpdateView() {
        if (isAdded()) {
            refreshListView.refreshComplete();
        }
    }

    @Override
    public void onUpdateFirstPost(FolderPostBean firstPost) {
        if (isAdded()) {
            // The first post becomes the selected post, so onTextHintClick can address its author
            // when mPid is set.
            mSelectedPost = firstPost;
            updateFirstPost(firstPost);
        }
    }

    @Override
    public void onNetWorkNotAvailable() {
        if (isAdded()) {
            // Shows the empty layout, whose tap reloads the topic and list.
            showEmpty();
        }
    }
}
