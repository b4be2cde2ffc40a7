/*
 * Shows one question-and-answer thread: a header with the topic and its first post, a paged,
 * pull-to-refresh list of answers, and a bottom reply bar with like, attach and reply actions.
 * Topic data comes from a loader through LocalLoaderCallback. The answer list, the first post and
 * the delete flag come from QAndADetailListRequest through its ResponseCallback methods, which
 * fill the adapter and the header. Actions tied to an account share the cookie map mCookie. A
 * logged-out user goes through loginAccount first, and a user with no forum account is sent to
 * AccountSettingActivity, whose result comes back through onActivityResult under a REQUEST_ code.
 * Replies go to SyncService, and its callback broadcast updates the list.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.miui.miuibbs.business.postdetail.PostDetailActivity;
import com.miui.miuibbs.provider.Post;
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
import com.miui.miuibbs.widget.ActionMenu;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.IRefreshView;
import com.miui.miuibbs.widget.OnScrollEdgeListener;
import com.miui.miuibbs.widget.RefreshListView;
import com.miui.miuibbs.widget.ReplyLayout;
import com.miui.miuibbs.widget.TitleActionBar;
import com.miui.miuibbs.widget.UrlImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.utils.FileUtils;

public class QAndADetailFragment extends Fragment implements OnScrollEdgeListener, ReplyLayout.OnReplyCallback,
		QAndADetailListRequest.ResponseCallback {
	/**
	 * Tag passed to LogUtils.errorReport when a delete or browser action fails.
	 */
	public static final String TAG = QAndADetailFragment.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult. They share one switch in onActivityResult with the
	 * IntentExtra codes, so every value must differ from those. Each of these six cases calls
	 * ensureCookie first, so an account created on the settings screen gets its cookie fetched.
	 */
	public static final int REQUEST_REPLY_TOPIC = 0;
	public static final int REQUEST_REPLY_POST = 1;
	public static final int REQUEST_UPDATE_LIKE_STATUS = 2;
	public static final int REQUEST_UPDATE_FAVOURITE_STATUS = 3;
	public static final int REQUEST_REPORT_POST = 4;
	public static final int REQUEST_UPDATE_ITEM_LIKE_STATUS = 5;

	/**
	 * Context-menu item ids. The third argument of menu.add sets display order, so when "set best"
	 * is offered it comes first.
	 */
	private static final int MENU_SET_BEST = 2;
	private static final int MENU_REPLY = 3;
	private static final int MENU_COPY = 4;
	private static final int MENU_REPORT = 5;
	private static final int MENU_DELETE = 6;

	/**
	 * Loader id; onCreateLoader builds a topic loader only for this id and returns null for any
	 * other.
	 */
	private static final int TOPIC_LOADER = 0;

	private RequestQueue mQueue;

	private QAndADetailHeaderView headerView;
	private RefreshListView refreshListView;
	private ReplyLayout rlReplyLayout;
	private QAndAPostListAdapter mListAdapter;
	private ProgressBar progressBar;
	private View rlErrorLayout;

	private ViewStub vsErrorLayout;
	private View rlEmptyLayout;
	private TitleActionBar titleActionBar;

	private ViewStub vsEmptyLayout;

	private TextView tvErrorView;
	private boolean mHasShowLoadFinished = false;

	/**
	 * mPid doubles as the reply target: null replies to the topic and a pid replies to that post.
	 * It starts as the pid from the arguments. mFid is filled only by updateTopic. mImageUrl holds
	 * the first image segment of the first post and feeds sharing and the favourite broadcast.
	 */
	private String mFid, mTid, mPid, mType = QAndADetailListRequest.REQUEST_PARAMS_TYPE_HOT, mImageUrl;
	/**
	 * mHasNotSetBestAnswer starts true and turns false after a successful set-best call, which
	 * removes that context-menu entry for the rest of this fragment's life. mCanDeleteTopic
	 * follows the first post and controls the popup's delete item.
	 */
	private boolean mCanDeleteTopic, mHasNotSetBestAnswer = true, mIsPostPosition, mIsFromAnswer;
	/**
	 * Set through onUpdateDeleteStatus and cleared by both deleteTopic listeners. The confirm
	 * dialog reads it to refuse a second delete while one is in flight.
	 */
	private volatile boolean mIsDeletingTopic;
	/**
	 * Armed by onReplyClick after a reply is handed to SyncService. The receiver acts only while
	 * it is set and clears it on every broadcast, so later broadcasts are ignored.
	 */
	private boolean mNeedReplyCallbackReceiver;
	/**
	 * Null while logged out and until ensureCookie's task or a login callback fills it. Every
	 * account request checks it and sends nothing when it is null.
	 */
	private Map<String, String> mCookie;
	/**
	 * Report id held while the user sets up a forum account. It is dropped on any non-OK activity
	 * result and after reportPendingPost runs.
	 */
	private String mPendingReportId;
	/**
	 * File returned by CameraUtil.takePhoto, read back when REQUEST_TAKE_PHOTO returns.
	 */
	private File mTempCameraFile;
	/**
	 * Topic-level like and favourite state. It is set from the get-status replies and flipped
	 * locally only after the server answers with error "0".
	 */
	private boolean mIsLiked, mIsFavourited;
	/**
	 * True while one answer-like request is in flight; a second tap only shows a toast until a
	 * listener clears it.
	 */
	private boolean mIsLikeRequesting = false;

	/**
	 * mFirstPost comes from onUpdateFirstPost. mSelectedPost is the post whose context menu was
	 * opened last, and every context-menu action and the delete listener read it.
	 */
	private Post mFirstPost, mSelectedPost;

	/**
	 * The loaded topic. Replying and sharing do nothing until it arrives.
	 */
	private Topic mTopic;
	private SoapLoader mTopicLoader;
	private QAndADetailListRequest mQAndADetailListRequest;

	/**
	 * Cancelled in onStop; onStart starts a new one if no cookie arrived.
	 */
	private AsyncTask<Object, Void, Object> mGetCookieTask;

	private ActionMenu.PopupMenuCallBack mQAndADetailPopupMenuCallBack = new QAndADetailPopupMenuCallBack();

	private LoaderManager.LoaderCallbacks<Object> mLocalLoaderCallback = new LocalLoaderCallback();

	/**
	 * The argument keys match those onSaveInstanceState writes, so onCreate reads either bundle
	 * with one set of keys.
	 */
	public static QAndADetailFragment newInstance(String tid, String pid, boolean isPostPosition, boolean isFromAnswer) {
		QAndADetailFragment tFragment = new QAndADetailFragment();
		Bundle tBundle = new Bundle();
		tBundle.putString("tid", tid);
		tBundle.putString("pid", pid);
		tBundle.putBoolean("post_position", isPostPosition);
		tBundle.putBoolean("answer", isFromAnswer);
		tFragment.setArguments(tBundle);
		return tFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mPid is saved as it stands now. After a reply tap this is the reply target, not the
		// original argument.
		outState.putString("tid", mTid);
		outState.putString("pid", mPid);
		outState.putBoolean("post_position", mIsPostPosition);
		outState.putBoolean("answer", mIsFromAnswer);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// App-wide Volley queue; every CookieRequest in this class goes through it.
		mQueue = (((BbsApplication) getActivity().getApplicationContext())
				.getQueue());
		// Saved state takes precedence over arguments, so a recreated fragment keeps its ids.
		if(savedInstanceState != null){
			mTid = savedInstanceState.getString("tid");
			mPid = savedInstanceState.getString("pid");
			mIsPostPosition = savedInstanceState.getBoolean("post_position");
			mIsFromAnswer = savedInstanceState.getBoolean("answer");
		}else{
			Bundle tArguments = getArguments();
			if(tArguments != null){
				mTid = tArguments.getString("tid");
				mPid = tArguments.getString("pid");
				mIsPostPosition = tArguments.getBoolean("post_position");
				mIsFromAnswer = tArguments.getBoolean("answer");
			}else{
				// With neither a saved state nor arguments, the ids stay null and setup stops
				// here.
				return;
			}
		}
		// Listens for the sync-service callback action. mReplyCallbackReceiver acts on it only
		// after onReplyClick has started a reply.
		IntentFilter replyCallbackFilter = new IntentFilter();
		replyCallbackFilter.addAction("miui.intent.action.SYNC_SERVICE_CALLBACK");
		getActivity().registerReceiver(mReplyCallbackReceiver, replyCallbackFilter);
	}

	@Override
	public void onDestroy() {
		mNeedReplyCallbackReceiver = false;
		getActivity().unregisterReceiver(mReplyCallbackReceiver);
		// The header view gets destroy, pause and resume calls forwarded from this fragment's
		// lifecycle.
		headerView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Order matters here. The header must be inflated before initRefreshListView adds it to the
	 * list. The reply layout and list must exist before any show or hide call. The list request is
	 * built here but gets its parameters and callback only in onActivityCreated.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View tRoot = inflater.inflate(R.layout.fragment_q_and_a_detail, container, false);
		initNoDataLayout(tRoot);
		initReplyLayout(tRoot);
		initListViewHeader(inflater);
		initRefreshListView(tRoot);
		addSoftKeyboardStateListenerForView(tRoot);
		mQAndADetailListRequest = new QAndADetailListRequest(getActivity());
		return tRoot;
	}

	private void initNoDataLayout(View root) {
		// The error and empty layouts stay as ViewStubs until they are first shown, so both layout
		// fields start null.
		progressBar = (ProgressBar) root.findViewById(android.R.id.progress);
		vsErrorLayout = (ViewStub) root.findViewById(R.id.vsErrorLayout);
		vsEmptyLayout = (ViewStub) root.findViewById(R.id.vsEmptyLayout);

	}

	private void initReplyLayout(View root) {
		rlReplyLayout = (ReplyLayout) root.findViewById(R.id.replyLayout);
		// This fragment receives the reply bar's like, attach, reply and hint callbacks.
		rlReplyLayout.setActionVisible(true);
		rlReplyLayout.setReplyCallback(this);
	}

	private void initListViewHeader(LayoutInflater inflater){
		// Inflated with no parent; it is attached only as the list header in initRefreshListView.
		headerView = (QAndADetailHeaderView)inflater.inflate(R.layout.header_q_and_a_detail,null);

	}

	private void initRefreshListView(View root){
		refreshListView = (RefreshListView)root.findViewById(R.id.refreshListView);
		refreshListView.setRefreshable(true);
		// Reaching the bottom calls onScrollFoot, which loads the next page.
		refreshListView.setOnScrollEdgeListener(this);

		// No dividers between answers, and setHeaderDividersEnabled below removes the one under
		// the header too.
		refreshListView.getRefreshableView().setDividerHeight(0);
		// The header is added before setAdapter because older ListView versions accept headers
		// only before an adapter is set.
		refreshListView.getRefreshableView().addHeaderView(headerView);
		mListAdapter = new QAndAPostListAdapter(this);
		refreshListView.getRefreshableView().setAdapter(mListAdapter);
		// Long presses on rows and on images inside them open onCreateContextMenu.
		registerForContextMenu(refreshListView.getRefreshableView());

		refreshListView.getRefreshableView().setHeaderDividersEnabled(false);
		// Lets focusable views inside rows take focus before the list itself.
		refreshListView.getRefreshableView()
				.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}

	/**
	 * Called from onActivityCreated, after onCreateView has built the list and the request object.
	 */
	private void initListener(){
		refreshListView.setRefreshListener(new IRefreshView.OnRefreshListener() {

			@Override
			public void doRefreshInBackground() {
				if (NetWorkStatusManager.getInstance(getActivity()).isNetworkConnected()) {
					// true is the same flag used for the first load; onScrollFoot passes false to
					// fetch the following page.
					mQAndADetailListRequest.sendRequest(mCookie, true);
				} else {
					UiUtil.showToast(R.string.net_work_error);
				}
			}
		});

		refreshListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
											long id) {
						// parent.getAdapter() includes the header row, whose item is not a Post,
						// so tapping the header does nothing.
						if (parent.getAdapter() != null
								&& parent.getAdapter().getItem(position) != null
								&& parent.getAdapter().getItem(position) instanceof Post) {
							Post tPost = (Post) parent.getAdapter().getItem(position);
							// item type 3 is the placeholder row shown when there are no answers
							if (tPost.itemType == 3) {
								showReplyView();
							} else {
								// Any other row opens that answer in PostDetailActivity in answer
								// mode.
								Intent tIntent = new Intent(getActivity(), PostDetailActivity.class);
								tIntent.putExtra("tid", tPost.tid);
								tIntent.putExtra("pid", tPost.pid);
								tIntent.putExtra("mode","answer");
								startActivity(tIntent);
							}
						}
					}
				});
	}

	/**
	 * While the keyboard is open the attach panel is hidden, and when it closes the action row
	 * comes back.
	 */
	private void addSoftKeyboardStateListenerForView(View view) {
		SoftKeyboardStateHelper tSoftKeyboardStateHelper = new SoftKeyboardStateHelper(view);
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * initActionBar needs the host activity, and the list request can only be given its ids after
	 * onCreate has read them. The loader is started here, and LocalLoaderCallback later fills
	 * mTopic and mFid.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		mTopicLoader = (SoapLoader) getLoaderManager().initLoader(TOPIC_LOADER, null,
				mLocalLoaderCallback);
		// Parameters and callback must be set before initListData sends the first request.
		mQAndADetailListRequest.setRequestParams(mTid, mPid, mType, 0);
		mQAndADetailListRequest.setResponseCallback(this);
		initListener();
		initListData();
	}

	private void initActionBar(){
		// The cast assumes the host is QAndADetailActivity and throws with any other activity.
		titleActionBar = ((QAndADetailActivity)getActivity()).getTitleActionBar();
		titleActionBar.setLeftTitle(R.string.ask_and_answer);
		titleActionBar.setLeftTitleTextColor(R.color.color_black_60);
		titleActionBar.setImageAction(R.drawable.action_bar_menu_bg_black);
		titleActionBar.setIcon(R.drawable.left_array_normal);
		titleActionBar.showBottomLine();
		titleActionBar.setOnActionClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right-side action opens the popup built by QAndADetailPopupMenuCallBack.
				titleActionBar.showActionMenu();
			}
		});
		titleActionBar.initActionMenu(mQAndADetailPopupMenuCallBack);
		// Lets the title bar scroll the answer list back to the top.
		titleActionBar.setViewCanScrollTop(refreshListView.getRefreshableView());
	}

	/**
	 * Picks the first load. Offline shows the empty view, a known cookie loads at once, and
	 * otherwise getCookie decides. On a fresh start mCookie is null, so a logged-in user goes
	 * through ensureCookie and the list request goes out only when the cookie arrives.
	 */
	private void initListData() {
		if (NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()) {
			showEmpty();
		}else if (mCookie != null) {
			mQAndADetailListRequest.sendRequest(mCookie,true);
		}else {
			getCookie();
		}
	}

	/**
	 * A logged-out user loads the list anonymously with a null cookie.
	 */
	private void getCookie() {
		if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
			ensureCookie();
		} else {
			mQAndADetailListRequest.sendRequest(mCookie,true);
		}
	}

	/**
	 * Does nothing when a cookie is already held. Otherwise it reads the cookie off the UI thread.
	 * onPostExecute runs on the UI thread and stores the cookie. It then asks for favourite and
	 * like status, reloads the list, and sends any report left pending during account setup. A
	 * null result leaves mCookie null and sends nothing.
	 */
	private void ensureCookie() {
		if (mCookie == null) {
			mGetCookieTask = new AsyncTask<Object, Void, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					return BbsAccountManager.getInstance(getActivity())
							.getAccountCookie();
				}

				@Override
				protected void onPostExecute(Object o) {
					if (o != null) {
						mCookie = (Map<String, String>) o;
						// Both status requests send only the topic id; their replies land in
						// favouriteResponseListener and likeResponseListener.
						final Map<String, String> tParam = UriUtil
								.queryBuilder().put("tid", mTid).build();
						mQueue.add(new CookieRequest(Request.Method.POST,
								UriUtil.buildUri(
										ApiManager.getInstance().getPath(
												Path.KEY_GET_FAVORATE))
										.toString(), tParam, mCookie,
								favouriteResponseListener, null));
						mQueue.add(new CookieRequest(Request.Method.POST,
								UriUtil.buildUri(
										ApiManager.getInstance().getPath(
												Path.KEY_GET_LIKE)).toString(),
								tParam, mCookie, likeResponseListener, null));
						mQAndADetailListRequest.sendRequest(mCookie,true);
						reportPendingPost();
					}
				}
			}.execute();
		}
	}

	/**
	 * Sends the same three requests as ensureCookie's success path. Login callbacks use it after
	 * storing a fresh cookie, and it does nothing without one.
	 */
	private void updateSelfStatus() {
		if (mCookie != null) {
			Map<String, String> param = UriUtil.queryBuilder().put("tid", mTid)
					.build();
			mQueue.add(new CookieRequest(Request.Method.POST, UriUtil
					.buildUri(
							ApiManager.getInstance().getPath(
									Path.KEY_GET_FAVORATE)).toString(),
					param, mCookie, favouriteResponseListener, null));
			mQueue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(
					ApiManager.getInstance().getPath(Path.KEY_GET_LIKE))
					.toString(), param, mCookie, likeResponseListener, null));
			mQAndADetailListRequest.sendRequest(mCookie,true);
		}
	}

	/**
	 * The server answers with error "0" on success and type "on" or "off". Only a success updates
	 * mIsLiked and the reply bar; an empty or unparsable body leaves the state unchanged.
	 */
	private Response.Listener<String> likeResponseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String s) {
			if (!StringUtils.isEmpty(s)) {
				try {
					Gson tGson = new Gson();
					StatusInfo tStatusInfo = tGson.fromJson(s,
							StatusInfo.class);
					if ("0".equals(tStatusInfo.getError())) {
						mIsLiked = "on".equals(tStatusInfo.getType());
						rlReplyLayout.setLike(mIsLiked);
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Same reply format as the like status. A success stores mIsFavourited and invalidates the
	 * action menu so onPreparePopupMenu relabels the favourite item.
	 */
	private Response.Listener<String> favouriteResponseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String s) {
			if (!StringUtils.isEmpty(s)) {
				try {
					Gson tGson = new Gson();
					StatusInfo tStatusInfo = tGson
							.fromJson(s, StatusInfo.class);
					if ("0".equals(tStatusInfo.getError())) {
						mIsFavourited = "on".equals(tStatusInfo.getType());
						titleActionBar.invalidateActionMenu();
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Flips the order held in the request object, then redraws the button from the new value.
	 */
	public void onClickBtnSort(Button btnSort) {
		mQAndADetailListRequest.clickUpdateOrderReverse();
		updatePostSortStatus(btnSort);
	}

	/**
	 * An order of 0 shows the ascending icon and the by-dateline label; any other value shows the
	 * descending icon and the reverse label.
	 */
	public void updatePostSortStatus(Button btnSort) {
		int tDrawableLeft;
		if (mQAndADetailListRequest.getOrderReverse() == 0) {
			tDrawableLeft = R.drawable.order_ascend;
		} else {
			tDrawableLeft = R.drawable.order_descend;
		}
		btnSort.setCompoundDrawablesWithIntrinsicBounds(tDrawableLeft, 0, 0, 0);
		btnSort.setText(mQAndADetailListRequest.getOrderReverse() == 0 ? R.string.order_by_dateline
				: R.string.reverse_order_by_dateline);
	}

	/**
	 * Spinner only: hides the error and empty overlays and the reply bar.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		setErrorLayoutVisible(false,"");
		setEmptyLayoutVisible(false);
		rlReplyLayout.setVisibility(View.GONE);
	}

	/**
	 * Shown when offline; the empty layout is tappable and retries the load.
	 */
	private void showEmpty() {
		progressBar.setVisibility(View.GONE);
		setErrorLayoutVisible(false,"");
		setEmptyLayoutVisible(true);
		rlReplyLayout.setVisibility(View.GONE);
	}

	/**
	 * Only turns the error layout on. setErrorLayoutVisible posts the change to the UI thread, so
	 * the loader's error callback can call it from any thread.
	 */
	private void showError(String hint) {
		setErrorLayoutVisible(true,hint);
	}

	private void setErrorLayoutVisible(boolean isVisible,String hint){
		// Once the fragment has no activity, the change is dropped.
		if(getActivity() != null){
			getActivity().runOnUiThread(new ShowErrorLayoutThread(isVisible,hint));
		}
	}

	/**
	 * The ViewStub is inflated on first show only, so hiding it before then does nothing. After
	 * inflation the stub leaves the hierarchy, and later calls go through rlEmptyLayout.
	 */
	private void setEmptyLayoutVisible(boolean isVisible) {
		if (rlEmptyLayout != null) {
			rlEmptyLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}else if(isVisible){
			rlEmptyLayout = vsEmptyLayout.inflate();
			rlEmptyLayout
					.setVisibility(View.VISIBLE);
			rlEmptyLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickEmptyLayoutUpdateData();
				}
			});
		}
	}


	/**
	 * Retry path shared by the empty layout and the popup's update item. It reloads the topic and
	 * the first page of answers, and offline it just shows the empty view again.
	 */
	private void clickEmptyLayoutUpdateData() {
		if(NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()){
			showEmpty();
		}else{
			mTopicLoader.remoteLoad();
			mQAndADetailListRequest.sendRequest(mCookie, true);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Images inside a row add their own menu items first; when any are present, no post items
		// are added. Positions below getHeaderViewsCount() belong to the header.
		if (!onHandleCreateContextMenu(menu)
				&& adapterContextMenuInfo.position >= refreshListView
				.getRefreshableView().getHeaderViewsCount()) {
			// The adapter does not count the header. With one header, a long press at list
			// position 3 selects adapter item 2.
			mSelectedPost = (Post) mListAdapter
					.getItem(adapterContextMenuInfo.position
							- refreshListView.getRefreshableView()
							.getHeaderViewsCount());
			// tip and placeholder rows (item types 1, 2, 3) get no context menu
			if (mSelectedPost != null
					&& mSelectedPost.itemType != 1
					&& mSelectedPost.itemType != 2
					&& mSelectedPost.itemType != 3) {
				// "Set best" appears only for posts that allow it and only until a best answer has
				// been set from this screen.
				if (mSelectedPost.isCanReward() && mHasNotSetBestAnswer) {
					menu.add(0, MENU_SET_BEST, 1,
							getString(R.string.set_best_answer));
				}
				menu.add(0, MENU_REPLY, 2, getString(R.string.reply));
				menu.add(0, MENU_COPY, 3, getString(R.string.copy));
				if (!Util.isEnglishChannel()) {
					menu.add(0, MENU_REPORT, 4,
							getString(R.string.report_post));
				}
				if (mSelectedPost.canBeDeleted()) {
					menu.add(0, MENU_DELETE, 5, getString(R.string.delete_post));
				}
			}
		}
	}

	/**
	 * Returns true as soon as any existing item carries UrlContextMenuInfo, which means an image
	 * inside the row built the menu.
	 */
	private boolean onHandleCreateContextMenu(ContextMenu menu) {
		boolean result = false;
		for (int i = 0, size = menu.size(); i < size; i++) {
			MenuItem item = menu.getItem(i);
			ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
			if (menuInfo instanceof UrlImageView.UrlContextMenuInfo) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Post actions read mSelectedPost from onCreateContextMenu. MENU_SET_BEST only breaks out
		// of the switch, so its call is followed by super.onContextItemSelected, whose result is
		// returned. The other post actions return true directly.
		boolean handled = true;
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();

		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			switch (item.getItemId()) {
				case MENU_SET_BEST:
					setBestAnswer(mSelectedPost.pid, mSelectedPost.tid);
					break;
				case MENU_REPLY:
					reply(mSelectedPost.author, mSelectedPost.pid);
					return handled;
				case MENU_COPY:
					copy();
					return handled;
				case MENU_REPORT:
					report(mSelectedPost.pid);
					return handled;
				case MENU_DELETE:
					dealDeletePost();
					return handled;
				default:
					break;
			}
		} else if (menuInfo instanceof UrlImageView.UrlContextMenuInfo) {
			UrlImageView.UrlContextMenuInfo urlContextMenuInfo = (UrlImageView.UrlContextMenuInfo) menuInfo;
			switch (item.getItemId()) {
				// Image actions work on the image URL: save downloads the file and qrcode decodes
				// a code from it.
				case R.id.save:
					FileUtils.downLoadFile(getActivity(), urlContextMenuInfo.url);
					return handled;
				case R.id.qrcode:
					ImageUtils.decodeQRcode(getActivity(),
							urlContextMenuInfo.url);
					return handled;
				default:
					break;
			}
		}
		handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * Needs a cookie and sends nothing without one. On success the selected post is marked "1",
	 * the list redraws and the menu entry goes away. The server's description is shown as a toast
	 * whether or not it succeeded, but only while the fragment is attached.
	 */
	private void setBestAnswer(final String pid, final String tid) {
		if (mCookie != null) {
			Map<String, String> tAgreeParam = new HashMap<>();
			tAgreeParam.put("tid", tid);
			tAgreeParam.put("pid", pid);
			mQueue.add(new CookieRequest(
					Request.Method.POST,
					UriUtil.buildUri(
							ApiManager.getInstance().getPath(
									Path.Q_AND_A_SET_BEST_ANSWER))
							.toString(), tAgreeParam, mCookie,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String s) {
							if (!StringUtils.isEmpty(s)) {
								try {
									Gson tGson = new Gson();
									BizResult tBizResult = tGson.fromJson(s,
											BizResult.class);
									if (tBizResult.isSuccess()) {
										mSelectedPost.setBestAnswer("1");
										mListAdapter.notifyDataSetChanged();
										mHasNotSetBestAnswer = false;
									}
									if(isAdded()){
										UiUtil.showToast(tBizResult.getDesc());
									}
								} catch (JsonParseException e) {
									e.printStackTrace();
								}
							}
						}
					}, null));
		}
	}

	/**
	 * When logged in, this targets the given post and opens the reply box. When logged out, login
	 * runs first and onLoginSuccess stores the cookie. onResponseSuccess then refreshes status and
	 * opens the box. With no forum account the user goes to account setup, and the
	 * REQUEST_REPLY_POST result opens a topic reply instead.
	 */
	public void reply(String author, String pid) {
		if (BbsAccountManager.getInstance(getActivity()).isLogin()) {
			mPid = pid;
			rlReplyLayout.showReplyView(author);
		}else{
			BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()){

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
					rlReplyLayout.showReplyView(author);
				}

				@Override
				public void onNoAccountForForum() {
					if(getActivity() != null){
						startActivityForResult(new Intent(getActivity(),AccountSettingActivity.class),REQUEST_REPLY_POST);
					}
				}
			});
		}
	}

	/**
	 * Joins the text of every segment except images and videos, with no separator. Segments text
	 * "A", img, text "B" copy as "AB". A post with no segment list copies nothing.
	 */
	private void copy() {
		List<Segment> tSegments = mSelectedPost.msgSegments;
		if (tSegments != null) {
			StringBuilder tBuilder = new StringBuilder();
			for (Segment s : tSegments) {
				if (!"img".equals(s.type) && !"video".equals(s.type))
					tBuilder.append(s.content);
			}
			ActionUtil.copyToClipboard(getActivity(), tBuilder.toString());
		}
	}

	/**
	 * Runs only while attached to a usable activity. The logged-out flow mirrors reply. With no
	 * forum account, the id waits in mPendingReportId until the REQUEST_REPORT_POST result or
	 * ensureCookie sends it.
	 */
	private void report(String id) {
		if (isAdded()) {
			if(Util.isActivityAvailable(getActivity())) {
				if(BbsAccountManager.getInstance(getActivity()).isLogin()){
					reportPostOrTopic(id);
				}else{
					BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()){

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
							reportPostOrTopic(id);
						}

						@Override
						public void onNoAccountForForum() {
							if(getActivity() != null){
								mPendingReportId = id;
								startActivityForResult(new Intent(getActivity(),AccountSettingActivity.class),REQUEST_REPORT_POST);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the pending id in every case, so a pending report is dropped when no cookie is there
	 * to send it.
	 */
	private void reportPendingPost() {
		if (mPendingReportId != null && mCookie != null) {
			reportPostOrTopic(mPendingReportId);
		}
		mPendingReportId = null;
	}

	/**
	 * The popup menu reports the topic (id is mTid); a post's menu reports that post.
	 */
	private void reportPostOrTopic(String id) {
		// The popup passes mTid and context menus pass a post's pid, so equality with mTid selects
		// the topic report.
		if (mTid.equals(id)) {
			ActionUtil.reportTopic(getActivity(), mTid, mCookie);
		} else {
			ActionUtil.reportPost(getActivity(), id, mTid, mCookie);
		}
	}

	/**
	 * isDeleteByAuthor picks the reason path. The author deletes at once with a fixed reason text;
	 * anyone else first picks a reason in a list dialog. On success a toast shows and the list
	 * request drops the post by pid. An empty body, a non-success result or a network error shows
	 * a failure toast, and a malformed body is only logged. Nothing is sent without a cookie.
	 */
	private void deletePost(boolean isDeleteByAuthor) {
		if (mCookie != null) {
			final Response.Listener<String> tResponseListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if(isAdded()) {
						if (StringUtils.isEmpty(response)) {
							UiUtil.showToast(R.string.delete_failed);
						} else {
							try {
								Gson gson = new Gson();
								BizResult bizResult = gson.fromJson(response, BizResult.class);
								if (bizResult.isSuccess()) {
									UiUtil.showToast(R.string.delete_success);
									if (mSelectedPost != null) {
										mQAndADetailListRequest.deleteSpecialPost(mSelectedPost.getPid());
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
			final Response.ErrorListener tResponseErrorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(isAdded()) {
						UiUtil.showToast(R.string.delete_failed);
					}
				}
			};
			Map<String, String> tAgreeParam = new HashMap<>();
			tAgreeParam.put("fid", mFid);
			tAgreeParam.put("tid", mTid);
			tAgreeParam.put("pid", mSelectedPost.getPid());
			if (isDeleteByAuthor) {
				tAgreeParam.put("reason", getActivity().getString(R.string.delete_info));
				mQAndADetailListRequest.sendDeleteRequest(Path.KEY_DELETE_POST, tAgreeParam, tResponseListener, tResponseErrorListener);
			} else {
				showDeleteReasonAndSendRequest(Path.KEY_DELETE_POST, tAgreeParam, tResponseListener, tResponseErrorListener);
			}
		}
	}

	/**
	 * Uses the post from the last context menu.
	 */
	private void dealDeletePost() {
		if(isAdded()){
			deletePost(mSelectedPost.isDeleteByAuthor());
		}
	}

	/**
	 * An author delete adds the fixed reason but still goes through the confirm dialog. Otherwise,
	 * or when the first post has not loaded, a reason is chosen first and the confirm dialog
	 * follows. On success the activity finishes. Both listeners clear mIsDeletingTopic, which the
	 * list request sets through onUpdateDeleteStatus.
	 */
	private void deleteTopic() {
		if (mCookie != null) {
			final Response.Listener<String> tResponseListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if(isAdded()) {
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
			final Response.ErrorListener tResponseErrorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(isAdded()) {
						mIsDeletingTopic = false;
						UiUtil.showToast(R.string.delete_failed);
					}
				}
			};
			Map<String, String> tAgreeParam = new HashMap<>();
			tAgreeParam.put("fid", mFid);
			tAgreeParam.put("tid", mTid);
			if (mFirstPost != null && mFirstPost.isDeleteByAuthor()) {
				tAgreeParam.put("reason", getActivity().getString(R.string.delete_info));
				showDeleteTopicDialog(Path.KEY_DELETE_TOPIC, tAgreeParam, tResponseListener, tResponseErrorListener);
			} else {
				showDeleteReasonAndSendRequest(Path.KEY_DELETE_TOPIC, tAgreeParam, tResponseListener, tResponseErrorListener);
			}
		}
	}

	/**
	 * Confirm step for topic deletes. While mIsDeletingTopic is true, confirming only shows a
	 * toast instead of sending again.
	 */
	private void showDeleteTopicDialog(final String tPath, final Map<String, String> tAgreeParam, final Response.Listener tResponseListener, final Response.ErrorListener tResponseErrorListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_reminder).setMessage(R.string.delete_message).
				setPositiveButton(R.string.delete_now, new
						DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								if (mIsDeletingTopic) {
									UiUtil.showToast(R.string.toast_do_not_repeat_request);
								} else {
									mQAndADetailListRequest.sendDeleteRequest(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
								}
							}
						}).setNegativeButton(R.string.delete_cancel, new
						DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Lists four reasons, and the chosen text is written into the caller's map as "reason". Topic
	 * deletes go on to the confirm dialog, and post deletes are sent at once. Tapping position 3
	 * sends the fourth label, the other-reasons string.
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
				if (tPath.equalsIgnoreCase(Path.KEY_DELETE_TOPIC)) {
					tAlertDialog.dismiss();
					showDeleteTopicDialog(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
				} else {
					mQAndADetailListRequest.sendDeleteRequest(tPath, tAgreeParam, tResponseListener, tResponseErrorListener);
					tAlertDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Starts a new cookie fetch when there is still no cookie and onStop cancelled the last task.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mCookie == null && mGetCookieTask != null && mGetCookieTask.isCancelled()) {
			ensureCookie();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The header view gets pause and resume forwarded from this fragment.
		headerView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		headerView.onResume();
	}

	/**
	 * A cancelled AsyncTask skips onPostExecute, so a stopped screen sends none of its follow-up
	 * requests; onStart picks the fetch up again.
	 */
	@Override
	public void onStop() {
		if (mGetCookieTask != null) {
			mGetCookieTask.cancel(true);
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result drops a pending report, so a cancelled account setup never sends it
		// later.
		if (Activity.RESULT_OK != resultCode) {
			mPendingReportId = null;
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
			case REQUEST_REPLY_TOPIC:
				ensureCookie();
				mTopicLoader.remoteLoad();
				break;
			case REQUEST_REPLY_POST:
				ensureCookie();
				mPid = null;
				// After account setup from a reply or hint tap, the reply box opens aimed at the
				// topic.
				rlReplyLayout.showReplyView(null);
				break;
			case REQUEST_UPDATE_LIKE_STATUS:
				ensureCookie();
				rlReplyLayout.updateLike(mIsLiked);
				break;
			case REQUEST_UPDATE_FAVOURITE_STATUS:
				ensureCookie();
				titleActionBar.invalidateActionMenu();
				break;
			case REQUEST_REPORT_POST:
				ensureCookie();
				if (mCookie != null) {
					reportPendingPost();
				}
				break;
			case REQUEST_UPDATE_ITEM_LIKE_STATUS:
				ensureCookie();
				break;
			// images picked from the gallery
			case IntentExtra.REQUEST_PICK_IMAGE:
				// The returned image list is copied into a new list before it goes to the reply
				// layout; a missing intent or list adds nothing.
				if(data != null){
					ArrayList<String> tImages = data.getStringArrayListExtra("image_list");
					if(tImages != null){
						List<String> tPaths = new ArrayList<>();
						for(int i = 0; i < tImages.size(); i++){
							tPaths.add(tImages.get(i));
						}
						rlReplyLayout.addImage(tPaths);
					}
				}
				break;
			// photo taken with the camera
			case IntentExtra.REQUEST_TAKE_PHOTO:
				if(mTempCameraFile != null){
					rlReplyLayout.dealTakePhotoCallback(mTempCameraFile);
				}
				break;
			// After this account-setup result the cookie fetch starts and the separate reply
			// screen opens.
			case IntentExtra.REQUEST_SETIING_ACCOUNT:
				ensureCookie();
				replyTopic();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Opens the separate reply screen. Its result comes back as REQUEST_REPLY_TOPIC, which reloads
	 * the topic.
	 */
	private void replyTopic() {
		ActionUtil.replyTopic(this, mTid, REQUEST_REPLY_TOPIC);
	}

	/**
	 * Stores the first post, decides whether the popup offers delete, hands the post to the
	 * header, and records the content of the first image segment as mImageUrl. A post with no
	 * image leaves the earlier mImageUrl in place.
	 */
	private void updateFirstPost(Post post) {
		if (post != null) {
			if(post != null){
				mFirstPost = post;
				mCanDeleteTopic = mFirstPost.canBeDeleted();
			}
			if (titleActionBar != null) {
				titleActionBar.invalidateActionMenu();
			}
			headerView.updateFirstPost(post);
			List<Segment> tSegments = post.msgSegments;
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
	 * The body runs once per fragment instance, on the first successful list response; later pages
	 * and refreshes only update the adapter.
	 */
	private void showLoadFinished(){
		if(!mHasShowLoadFinished){
			mHasShowLoadFinished = true;
			setEmptyLayoutVisible(false);
			setErrorLayoutVisible(false,"");
			progressBar.setVisibility(View.GONE);
			refreshListView.setVisibility(View.VISIBLE);
			rlReplyLayout.setVisibility(View.VISIBLE);
			// Opened from an answer link, the reply box opens 300 ms after the content appears.
			if(mIsFromAnswer){
				rlReplyLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						showReplyView();
					}
				},300);
			}
			// Opened at the answers, the list is scrolled in a posted runnable so it runs after
			// the adapter change has been handled.
			if(mIsPostPosition){
				refreshListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						onRepliesClick();
					}
				}, 0);
			}
		}
	}

	/**
	 * Runs only while the reply bar is attached to a window. It focuses the text field, starts a
	 * cookie fetch if none is held, and aims the reply at the topic.
	 */
	private void showReplyView(){
		if (rlReplyLayout.isAttachedToWindow()) {
			rlReplyLayout.getEditTextFocus();
			ensureCookie();
			mPid = null;
			rlReplyLayout.showReplyView(null);
		}
	}

	@Override
	public void onScrollHead() {
	}

	/**
	 * Offline it shows a toast. Otherwise it loads the next page only when hasNextPage is true and
	 * shows the footer until onResponseSuccess or onResponseFail hides it.
	 */
	@Override
	public void onScrollFoot() {
		if(NetWorkStatusManager.getInstance(getActivity()).isNotNetworkConnected()){
			UiUtil.showToast(R.string.net_work_error);
		}else if (mQAndADetailListRequest.hasNextPage()) {
			refreshListView.showRefreshFooter();
			mQAndADetailListRequest.sendRequest(mCookie, false);
		}
	}

	/**
	 * Topic like, with the same login flow as reply. The no-account path returns through
	 * REQUEST_UPDATE_LIKE_STATUS, which redraws the like state.
	 */
	@Override
	public void onLikeClick() {
		if(isAdded()){
			if(BbsAccountManager.getInstance(getActivity()).isLogin()){
				bottomLikeRequest();
			}else{
				BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()){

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
						bottomLikeRequest();
					}

					@Override
					public void onNoAccountForForum() {
						if(getActivity() != null){
							startActivityForResult(new Intent(getActivity(),AccountSettingActivity.class), REQUEST_UPDATE_LIKE_STATUS);
						}
					}
				});
			}
		}
	}

	/**
	 * Sends the opposite of mIsLiked: a liked topic sends "off", otherwise "on". The local flag
	 * flips only on error "0" and only while the reply bar is attached. Network errors show
	 * Volley's message as a toast.
	 */
	private void bottomLikeRequest(){
		if(mCookie != null){
			Map<String, String> tAgreeParam = new HashMap<>();
			tAgreeParam.put("tid", mTid);
			tAgreeParam.put("type", mIsLiked ? "off" : "on");
			mQueue.add(new CookieRequest(Request.Method.POST,
					UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SET_LIKE)).toString(), tAgreeParam, mCookie,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String s) {
							if (!TextUtils.isEmpty(s)) {
								try {
									Gson tGson = new Gson();
									StatusInfo tStatusInfo = tGson.fromJson(s, StatusInfo.class);
									if ("0".equals(tStatusInfo.getError())) {
										if(rlReplyLayout.isAttachedToWindow()){
											mIsLiked = !mIsLiked;
											rlReplyLayout.updateLike(mIsLiked);
										}
									}
								} catch (JsonParseException e) {
									e.printStackTrace();
								}
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					UiUtil.showToast(error.getMessage());
				}
			}));
		}
	}

	/**
	 * When logged in, the adapter updates the row before the request goes out, and itemLikeRequest
	 * calls the same update again if the request fails. While a request is in flight, further taps
	 * only show a toast.
	 */
	public void onClickItemLike(QAndAPostInfoView qAndAPostInfoView) {
		if(isAdded()){
			if(BbsAccountManager.getInstance(getActivity()).isLogin()){
				if(mIsLikeRequesting){
					UiUtil.showToast(R.string.toast_do_not_repeat_request);
				}else {
					mListAdapter.updateQAndAPostInfoView(qAndAPostInfoView);
					itemLikeRequest(qAndAPostInfoView);
				}
			}else{
				// When logged out, the same steps run in onResponseSuccess after login, and the
				// no-account path returns through REQUEST_UPDATE_ITEM_LIKE_STATUS.
				BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()){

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
						if(mIsLikeRequesting){
							UiUtil.showToast(R.string.toast_do_not_repeat_request);
						}else {
							mListAdapter.updateQAndAPostInfoView(qAndAPostInfoView);
							itemLikeRequest(qAndAPostInfoView);
						}
					}

					@Override
					public void onNoAccountForForum() {
						if(getActivity() != null){
							startActivityForResult(new Intent(getActivity(),AccountSettingActivity.class), REQUEST_UPDATE_ITEM_LIKE_STATUS);
						}
					}
				});
			}
		}
	}

	/**
	 * Only one item like is in flight at a time; mIsLikeRequesting is set here and cleared in both
	 * listeners. The type sent follows the post's isLiked() as read after the adapter update in
	 * onClickItemLike. bottomLikeRequest instead sends the opposite of mIsLiked. Every failure
	 * path (empty body, non-"0" error, parse error, network error) calls updateQAndAPostInfoView
	 * again, and so does a missing cookie.
	 */
	public void itemLikeRequest(final QAndAPostInfoView qAndAPostInfoView){
		// The row's tag must be its Post, since tid, pid and the like state all come from it.
		if(mCookie != null && qAndAPostInfoView.getTag() != null && qAndAPostInfoView.getTag() instanceof Post){
			final Post tItemPost = (Post)qAndAPostInfoView.getTag();
			Map<String, String> tAgreeParam = new HashMap<>();
			tAgreeParam.put("tid",tItemPost.tid);
			tAgreeParam.put("pid",tItemPost.pid);
			tAgreeParam.put("type",tItemPost.isLiked() ? "on" : "off");
			mIsLikeRequesting = true;
			mQueue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SET_POST_LIKE)).toString(), tAgreeParam, mCookie,
					new	Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							if(isAdded()) {
								mIsLikeRequesting = false;
								if (StringUtils.isEmpty(s)) {
									mListAdapter.updateQAndAPostInfoView(qAndAPostInfoView);
								} else {
									try {
										Gson tGson = new Gson();
										StatusInfo tStatusInfo = tGson.fromJson(s, StatusInfo.class);
										if (!"0".equals(tStatusInfo.getError())) {
											mListAdapter.updateQAndAPostInfoView(qAndAPostInfoView);
										}
									} catch (JsonParseException e) {
										mListAdapter.updateQAndAPostInfoView(qAndAPostInfoView);
										e.printStackTrace();
									}
								}
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(isAdded()) {
						mIsLikeRequesting = false;
						mListAdapter.updateQAndAPostInfoView(qAndAPostInfoView);
					}
				}
			}));
		} else if (mCookie == null) {
			mListAdapter.updateQAndAPostInfoView(qAndAPostInfoView);
		}
	}

	/**
	 * Ignored until the topic has loaded. The draft carries the topic tid, plus mPid when replying
	 * to a post. SyncService sends it, and the flag arms the receiver so the list is updated when
	 * the callback arrives.
	 */
	@Override
	public void onReplyClick(CharSequence chars) {
		if (mTopic != null) {
			ReplyDraft tReplyDraft = new ReplyDraft(null, chars);
			tReplyDraft.setTid(mTopic.getTid());
			if (mPid != null) {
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

	/**
	 * Opens the camera only when the permission helper returns false. The file from takePhoto is
	 * kept for the REQUEST_TAKE_PHOTO result.
	 */
	@Override
	public void onAttachPhoto() {
		boolean tRequesting = PermissionUtil.checkAndRequestPermission(getActivity(), Manifest.permission.CAMERA, 1);
		if(!tRequesting){
			mTempCameraFile = CameraUtil.takePhoto(this, R.string.start_camera_failed);
		}
	}

	/**
	 * Selecting position getHeaderViewsCount() jumps to the first row after the header; with one
	 * header that is position 1.
	 */
	@Override
	public void onRepliesClick() {
		ListView tListView = refreshListView.getRefreshableView();
		tListView.setSelection(tListView.getHeaderViewsCount());
	}

	/**
	 * Same login flow as reply, but the box always opens aimed at the topic. The no-account path
	 * uses REQUEST_REPLY_POST, which also opens a topic reply.
	 */
	@Override
	public void onTextHintClick() {
		if(isAdded()){
			if(BbsAccountManager.getInstance(getActivity()).isLogin()){
				mPid = null;
				rlReplyLayout.showReplyView(null);
			}else{
				BbsAccountManager.getInstance(getActivity()).loginAccount(getActivity(), new ConfirmAccountTask.SimpleMyInfoCallback(getActivity()){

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
						rlReplyLayout.showReplyView(null);
					}

					@Override
					public void onNoAccountForForum() {
						if(getActivity() != null){
							startActivityForResult(new Intent(getActivity(),AccountSettingActivity.class),REQUEST_REPLY_POST);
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
	 * Called by the host activity. With the attach panel open, the first back press closes it and
	 * resets the reply target to the topic; otherwise the activity finishes.
	 */
	public void onBackPressed() {
		if (rlReplyLayout.isAttachViewVisible()) {
			rlReplyLayout.hideAttachView();
			mPid = null;
			rlReplyLayout.showActionView();
		} else {
			getActivity().finish();
		}
	}

	/**
	 * The adapter gets the list as a whole and redraws. The first success also reveals the content
	 * and the reply bar.
	 */
	@Override
	public void onResponseSuccess(List<Post> resultList) {
		if(isAdded()) {
			refreshListView.hideRefreshFooter();
			mListAdapter.setDataList(resultList);
			mListAdapter.notifyDataSetChanged();
			showLoadFinished();
		}
	}

	/**
	 * A failure only hides the footer and leaves the content as it was.
	 */
	@Override
	public void onResponseFail(String desc) {
		if(isAdded()) {
			refreshListView.hideRefreshFooter();
		}
	}

	/**
	 * Ends the pull-to-refresh animation.
	 */
	@Override
	public void onRefreshDownUpdateView() {
		if(isAdded()) {
			refreshListView.refreshComplete();
		}
	}

	/**
	 * Callbacks check isAdded so a late reply after detach does not touch the views.
	 */
	@Override
	public void onUpdateFirstPost(Post firstPost) {
		if(isAdded()) {
			updateFirstPost(firstPost);
		}
	}

	@Override
	public void onNetWorkNotAvailable() {
		if(isAdded()) {
			showEmpty();
		}
	}

	/**
	 * Lets the list request set the in-flight flag that the confirm dialog checks.
	 */
	@Override
	public void onUpdateDeleteStatus(boolean deleteStatus) {
		mIsDeletingTopic = deleteStatus;
	}

	/**
	 * Builds the title-bar popup, with a separate menu resource for the English channel.
	 * onPopupItemSelected returns false for every item.
	 */
	private class QAndADetailPopupMenuCallBack implements ActionMenu.PopupMenuCallBack{

		@Override
		public void onCreatePopupMenu(PopupMenu menu) {
			if (Util.isEnglishChannel()) {
				menu.getMenuInflater().inflate(R.menu.popup_menu_english,
						menu.getMenu());
			} else {
				menu.getMenuInflater().inflate(R.menu.popup_menu,
						menu.getMenu());
			}
		}

		@Override
		public void onPreparePopupMenu(PopupMenu menu) {
			// favourite_topic is used without a null check, so both menu resources must define it;
			// delete_topic may be absent.
			MenuItem tItem = menu.getMenu().findItem(
					R.id.favourite_topic);
			tItem.setTitle(mIsFavourited ? R.string.disfavorite_topic
					: R.string.favorite_topic);
			MenuItem tDeleteItem = menu.getMenu().findItem(R.id.delete_topic);
			if (tDeleteItem != null) {
				tDeleteItem.setVisible(mCanDeleteTopic);
			}
		}

		@Override
		public boolean onPopupItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.favourite_topic:
					clickFavouriteTopic();
					break;
				case R.id.share:
					clickShare();
					break;
				case R.id.copy_topic:
					ActionUtil.copyToClipboard(getActivity(), UriUtil
							.formatUriFromTid(mTid).toString());
					break;
				// Only when some app can open the link, the named system browser is tried first,
				// and if it does not resolve a chooser over the matching apps is shown. With no
				// handler at all a toast says so, and any exception is logged.
				case R.id.open_browser:
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								UriUtil.formatUriFromTid(mTid));
						if (intent.resolveActivity(getActivity()
								.getPackageManager()) == null) {
							Toast.makeText(
									getActivity()
											.getApplicationContext(),
									getResources().getString(
											R.string.no_browser),
									Toast.LENGTH_SHORT).show();
						} else {
							intent.setClassName("com.android.browser",
									"com.android.browser.BrowserActivity");
							if (intent.resolveActivity(getActivity()
									.getPackageManager()) != null) {
								startActivity(intent);
							} else {
								startActivity(Intent
										.createChooser(
												intent,
												getResources()
														.getString(
																R.string.select_browser)));
							}
						}
					} catch (Exception e) {
						LogUtils.errorReport(TAG,
								"TopicViewFragment.open_browser", null,
								null, e.toString());
					}
					break;
				// Passing mTid makes reportPostOrTopic report the topic itself.
				case R.id.report_post:
					report(mTid);
					break;
				case R.id.delete_topic:
					deleteTopic();
					break;
				// Same reload as tapping the empty layout.
				case R.id.update_topic:
					clickEmptyLayoutUpdateData();
					break;
			}
			return false;
		}

		/**
		 * Needs the loaded topic for its subject; mImageUrl may be null when the first post has no
		 * image.
		 */
		private void clickShare() {
			if (mTopic != null) {
				ActionUtil.share(getActivity(), UriUtil
						.formatUriFromTid(mTid).toString(), mTopic
						.getSubject(), mImageUrl);
			}
		}

		/**
		 * Same login flow as reply. The no-account path returns through
		 * REQUEST_UPDATE_FAVOURITE_STATUS, which refreshes the menu.
		 */
		private void clickFavouriteTopic() {
			if (isAdded()) {
				if (BbsAccountManager.getInstance(getActivity())
						.isLogin()) {
					favouriteTopic();
				} else {
					BbsAccountManager.getInstance(getActivity())
							.loginAccount(
									getActivity(),
									new ConfirmAccountTask.SimpleMyInfoCallback(
											getActivity()) {

										@Override
										public void onLoginSuccess() {
											super.onLoginSuccess();
											mCookie = BbsAccountManager
													.getInstance(
															getActivity())
													.getXiaomiAccountCookie();
										}

										@Override
										public void onLoginFailed(
												String desc) {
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
												startActivityForResult(
														new Intent(
																getActivity(),
																AccountSettingActivity.class),
														REQUEST_UPDATE_FAVOURITE_STATUS);
											}
										}
									});
				}
			}
		}

		/**
		 * Sends the opposite of mIsFavourited: a topic not yet favourited sends "on".
		 */
		private void favouriteTopic() {
			if (mCookie != null) {
				Map<String, String> tCollectParam = new HashMap<>();
				tCollectParam.put("tid", mTid);
				tCollectParam.put("type", mIsFavourited ? "off" : "on");
				mQueue.add(new CookieRequest(Request.Method.POST,
						UriUtil.buildUri(
								ApiManager.getInstance().getPath(
										Path.KEY_SET_FAVORATE))
								.toString(), tCollectParam, mCookie,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String s) {
								if(isAdded()) {
									dealResponseResult(s);
								}
							}
						}, null));
			}
		}

		/**
		 * On error "0" the toast is chosen from mIsFavourited before it flips, so it names the
		 * action just done. When adding, with the topic loaded, a favourite broadcast carries the
		 * link, subject and image. The flag flips last, and the menu is invalidated to relabel the
		 * item.
		 */
		private void dealResponseResult(String result) {
			if (!StringUtils.isEmpty(result)) {
				try {
					Gson tGson = new Gson();
					StatusInfo tStatusInfo = tGson.fromJson(
							result, StatusInfo.class);
					if ("0".equals(tStatusInfo.getError())) {
						UiUtil.showToast(mIsFavourited ? R.string.disfavorite_success
								: R.string.favorite_success);
						if (!mIsFavourited
								&& mTopic != null
								&& getActivity() != null) {
							ActionUtil.sendBroadcastToFavorite(
									getActivity(),
									getActivity().getClass()
											.getName(),
									UriUtil.formatUriFromTid(mTid)
											.toString(),
									null, mTopic.getSubject(),
									mImageUrl);
						}
						mIsFavourited = !mIsFavourited;
						titleActionBar.invalidateActionMenu();
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Chooses EnTopicLoader on the English channel and TopicLoader otherwise. Both report errors
	 * through mErrorCallback, which shows the error layout with the given description.
	 */
	private class LocalLoaderCallback implements LoaderManager.LoaderCallbacks<Object>{

		private SoapLoader.ErrorCallback mErrorCallback = new SoapLoader.ErrorCallback() {
			@Override
			public void onErrorCallback(String desc) {
				showError(desc);
			}
		};

		@Override
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			SoapLoader tLoader;
			switch (id) {
				case TOPIC_LOADER:
					tLoader = (Util.isEnglishChannel()) ? new EnTopicLoader(
							getActivity(), mTid, mErrorCallback)
							: new TopicLoader(getActivity(), mTid, mErrorCallback);
					break;
				default:
					tLoader = null;
					break;
			}
			return tLoader;
		}

		@Override
		public void onLoadFinished(Loader<Object> loader, Object data) {
			switch (loader.getId()) {
				case TOPIC_LOADER:
					updateTopic((Topic) data);
					break;
				default:
					break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Object> loader) {

		}

		/**
		 * Skips null and a topic equal to the one held, so a reload with the same data does not
		 * rebind the header or the reply count. It also sets mFid, which the delete requests send.
		 */
		private void updateTopic(Topic topic) {
			if (topic != null && !topic.equals(mTopic)) {
				mTopic = topic;
				mFid = mTopic.getFid();
				headerView
						.updateTopic(mTopic);
				rlReplyLayout.setReplies(mTopic
						.getReplies());
			}
		}

	}

	/**
	 * Runnable posted to the UI thread by setErrorLayoutVisible. The hint text is written only
	 * when the stub is first inflated, and later runs change visibility alone.
	 */
	private class ShowErrorLayoutThread implements Runnable{
		private boolean mIsVisible;
		private String mHint;

		private ShowErrorLayoutThread(boolean isVisible,String hint) {
			mIsVisible = isVisible;
			mHint = hint;
		}

		@Override
		public void run() {
			if(isAdded()) {
				if (rlErrorLayout != null) {
					rlErrorLayout.setVisibility(mIsVisible ? View.VISIBLE : View.GONE);
				} else if(mIsVisible) {
					// The first showing also hides the spinner, the empty layout and the reply
					// bar.
					rlErrorLayout = vsErrorLayout.inflate();
					tvErrorView = (TextView) rlErrorLayout.findViewById(R.id.error_hint);
					tvErrorView.setText(mHint);
					rlErrorLayout.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					setEmptyLayoutVisible(false);
					rlReplyLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Acts only while attached and while a reply from this screen is outstanding. It prefers mPid,
	 * the post that was replied to, over the broadcast's pid, then resets the target to the topic.
	 * The flag is cleared on every broadcast, even when detached.
	 */
	private BroadcastReceiver mReplyCallbackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(isAdded()){
				if(mNeedReplyCallbackReceiver){
					String pid = intent.getStringExtra("pid");
					mQAndADetailListRequest.updateDataListAfterReply(mPid != null ? mPid : pid);
					mPid = null;
				}
			}
			mNeedReplyCallbackReceiver = false;
		}
	};

}
