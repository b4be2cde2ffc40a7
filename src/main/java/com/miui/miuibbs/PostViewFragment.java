/*
 * Shows one forum post, chosen by a topic id and post id, under a header that describes the topic
 * it belongs to. Two loaders are started together: the topic result fills the header, the post
 * result fills the avatar, info and content views, and each sets its own flag. The scroll view
 * replaces the progress area only once both flags are set, while a loader error swaps the progress
 * bar for a hint text. A popup menu on the host activity's title bar reloads the post, copies the
 * topic URI or reports the post. Replying and reporting first check the account and, when not
 * logged in, go through LoginActivity and carry on in onActivityResult.
 */
package com.miui.miuibbs;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miui.miuibbs.activity.LoginActivity;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.ReplyDraft;
import com.miui.miuibbs.provider.SoftKeyboardStateHelper;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.provider.utility.EnTopicLoader;
import com.miui.miuibbs.provider.utility.PostLoader;
import com.miui.miuibbs.provider.utility.PostLoaderDelegate;
import com.miui.miuibbs.provider.utility.RemoteLoader;
import com.miui.miuibbs.provider.utility.SoapLoader;
import com.miui.miuibbs.provider.utility.TopicLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.CameraUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.ActionMenu;
import com.miui.miuibbs.widget.MsgSegmentLinearView;
import com.miui.miuibbs.widget.PostInfoView;
import com.miui.miuibbs.widget.ReplyLayout;
import com.miui.miuibbs.widget.TitleActionBar;
import com.miui.miuibbs.widget.UrlImageView;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PostViewFragment extends Fragment implements ReplyLayout.OnReplyCallback {

    public final static String TAG = PostViewFragment.class.getSimpleName();

    /**
     * Loader ids used by onCreateLoader and onLoadFinished to tell the topic request from the post
     * request.
     */
    private static final int TOPIC_LOADER_ID = 0;
    private static final int POST_LOADER_ID = 1;

    /**
     * Request codes for activities started for a result; they share the onActivityResult switch
     * with the image request codes from IntentExtra.
     */
    private static final int REQUEST_REPLY_POST = 0;
    private static final int REQUEST_TO_TOPIC = 1;
    private static final int REQUEST_REPORT_POST = 2;

    /**
     * Taken from saved state when there is one, otherwise from the "tid" and "pid" arguments set
     * by newInstance.
     */
    private String mTid;
    private String mPid;

    private Topic mTopic;
    private Post mPost;

    private ImageView mPositionAvatar;

    private PostInfoView mPostInfo;
    private MsgSegmentLinearView mPositionSegment;

    private RelativeLayout mTopicInfoView;
    private ImageView mTopicAvatar;
    private TextView mTopicTitle;
    private TextView mTopicAuthor;

    private ReplyLayout mReplyLayout;

    private ScrollView mScrollView;
    private RelativeLayout mInfoLayout;

    private ProgressBar mProgress;
    private TextView mErrorView;

    /**
     * Null until a LoadCookieAsyncTask delivers its result; it is passed to ActionUtil.reportPost
     * when a post is reported.
     */
    private Map<String, String> mCookie;
    private LoadCookieAsyncTask mLoadCookieTask;

    /**
     * Each flag is set by the first accepted update of its part and is never cleared, so after
     * both are set a later reload leaves the scroll view shown.
     */
    private boolean mTopicFinished, mPostFinished;
    /**
     * Set when the camera is started in onAttachPhoto, then read and cleared when the
     * REQUEST_TAKE_PHOTO result arrives.
     */
    private File mTempCameraFile;

    /**
     * Builds one loader per id and routes each result by the loader's id; the data arrives as
     * Object and is cast to Topic or Post.
     */
    private LoaderManager.LoaderCallbacks<Object> mLoaderCallback = new LoaderManager.LoaderCallbacks<Object>() {
        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            // An id outside the two cases leaves this null, so no loader is returned.
            RemoteLoader loader = null;
            switch (id) {
                case TOPIC_LOADER_ID:
                    // The english flavor uses its own loaders; its post loader is built without
                    // mErrorCallback.
                    if ("english".equals(BuildConfig.FLAVOR)) {
                        loader = new EnTopicLoader(getActivity(), mTid,
                                mErrorCallback);
                    } else {
                        loader = new TopicLoader(getActivity(), mTid,
                                mErrorCallback);
                    }
                    break;

                case POST_LOADER_ID:
                    if ("english".equals(BuildConfig.FLAVOR)) {
                        loader = new PostLoaderDelegate(getActivity(), mTid,
                                mPid);
                    } else {
                        loader = new PostLoader(getActivity(), mTid, mPid,
                                mErrorCallback);
                    }
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            // A null result reaches updateTopic or updatePost, which ignore it, so the progress
            // bar stays up.
            switch (loader.getId()) {
                case TOPIC_LOADER_ID:
                    updateTopic((Topic)data);
                    break;

                case POST_LOADER_ID:
                    updatePost((Post)data);
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }
    };

    /**
     * Loaders report failures here with a hint text that showError displays.
     */
    private SoapLoader.ErrorCallback mErrorCallback = new SoapLoader.ErrorCallback() {

        @Override
        public void onErrorCallback(String hint) {
            showError(hint);
        }
    };

    /**
     * Tapping the topic header opens ForumViewActivity on the URI built from mTid.
     */
    private View.OnClickListener topicInfoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity()
                    .startActivity(
                            new Intent(getActivity(), ForumViewActivity.class)
                                    .setAction(Intent.ACTION_VIEW).setData(
                                            UriUtil.formatUriFromTid(mTid)));
        }
    };

    private ActionMenu.PopupMenuCallBack mActionCallBack = new ActionMenu.PopupMenuCallBack() {

        @Override
        public void onCreatePopupMenu(PopupMenu actionMenu) {
            actionMenu.getMenuInflater().inflate(R.menu.post_popup_menu,
                    actionMenu.getMenu());
        }

        @Override
        public boolean onPopupItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.update_topic:
                    if (mTopic != null) {
                        // restartLoader drops the existing loader and fetches the post again.
                        // This only runs once the topic has loaded.
                        getLoaderManager().restartLoader(POST_LOADER_ID,
                                null, mLoaderCallback);
                        // If an earlier load failed, the error text is swapped back to the
                        // progress bar while the post loads again.
                        if (mErrorView.getVisibility() == View.VISIBLE) {
                            showProgress();
                        }
                    }
                    break;

                case R.id.copy_topic:
                    ActionUtil.copyToClipboard(getActivity(), UriUtil
                            .formatUriFromTid(mTid).toString());
                    break;

                case R.id.report_post:
                    // Reporting needs an account; the callback decides between reporting at once
                    // and going through the login screen first.
                    BbsAccountManager.getInstance(getActivity()).ensureAccount(getActivity(),
                            new BbsAccountManager.SimpleAccountCallback(getActivity()) {
                                @Override
                                public void onAccountState(String accountState) {
                                    // The account callback can arrive after the fragment has been
                                    // detached, so nothing runs unless it is still added and its
                                    // activity is usable.
                                    if (isAdded() && Util.isActivityAvailable
                                                    (getActivity())) {
                                        // Only the state "login" reports directly, using mCookie
                                        // as it stands at that moment; any other state opens
                                        // LoginActivity, and the report resumes in
                                        // onActivityResult under REQUEST_REPORT_POST.
                                        if (accountState.equals("login")) {
                                            ActionUtil.reportPost(getActivity(), mPid, mTid,
                                                    mCookie);
                                        } else {
                                            startActivityForResult(new Intent
                                                    (getActivity(), LoginActivity.class),
                                                    REQUEST_REPORT_POST);
                                        }
                                    }
                                }
                            });
                    break;
            }
            // Returns false for every item, including handled ones.
            return false;
        }

        @Override
        public void onPreparePopupMenu(PopupMenu actionMenu) {
            // we can hide some menu item if need.
        }
    };

    private View.OnClickListener actionBarListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The menu callback is handed over again on each tap before the menu is shown.
            mActionBar.initActionMenu(mActionCallBack);
            mActionBar.showActionMenu();
        }
    };

    private TitleActionBar mActionBar;

    /**
     * Stores both ids as arguments, which onCreate reads when there is no saved state; creating
     * the fragment another way leaves getArguments null.
     */
    public static PostViewFragment newInstance(String tid, String pid) {
        PostViewFragment fragment = new PostViewFragment();
        Bundle args = new Bundle();
        args.putString("tid", tid);
        args.putString("pid", pid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mTid = savedInstanceState.getString("tid");
            mPid = savedInstanceState.getString("pid");
        } else {
            Bundle args = getArguments();
            mTid = args.getString("tid");
            mPid = args.getString("pid");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPositionSegment.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the returned root is attached by the fragment framework.
        View root = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_topic_post, null);
        mReplyLayout = UiUtil.findViewById(root, R.id.reply_layout);
        // The reply layout starts with its action views hidden.
        mReplyLayout.setActionVisible(false);
        mReplyLayout.setReplyCallback(this);

        mPositionAvatar = UiUtil.findViewById(root, R.id.post_avatar);

        mPostInfo = UiUtil.findViewById(root, R.id.post_info);
        mPositionSegment = UiUtil.findViewById(root, R.id.post_content);

        mTopicInfoView = UiUtil.findViewById(root, R.id.topic_info_view);
        mTopicInfoView.setOnClickListener(topicInfoListener);

        mTopicAvatar = UiUtil.findViewById(root, R.id.author_avatar);

        mTopicTitle = UiUtil.findViewById(root, R.id.topic_title);
        mTopicAuthor = UiUtil.findViewById(root, R.id.topic_author);

        mScrollView = UiUtil.findViewById(root, R.id.scroll_view);
        mInfoLayout = UiUtil.findViewById(root, R.id.info_layout);

        mProgress = UiUtil.findViewById(root, android.R.id.progress);
        mErrorView = (TextView) root.findViewById(R.id.error_view);

        // Opening the soft keyboard hides the attachment panel and closing it brings the action
        // view back.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(
                root);
        softKeyboardStateHelper
                .addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
                    @Override
                    public void onSoftKeyboardOpened() {
                        mReplyLayout.hideAttachView();
                    }

                    @Override
                    public void onSoftKeyboardClosed() {
                        mReplyLayout.showActionView();
                    }
                });

        return root;
    }

    /**
     * Called after each part loads; the loading and info views give way to the scroll view only
     * when both the topic and the post have arrived.
     */
    private void onLoadFinished() {
        if (mTopicFinished && mPostFinished) {
            mInfoLayout.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action bar has to exist before loading starts, because updatePost writes the post
        // position into its title.
        ensureActionBar();
        ensureCookie();

        // initLoader reuses an existing loader with the same id, so after a configuration change
        // any result already loaded is delivered again instead of being fetched anew.
        getLoaderManager().initLoader(TOPIC_LOADER_ID,
                null, mLoaderCallback);
        getLoaderManager().initLoader(POST_LOADER_ID,
                null, mLoaderCallback);
    }

    private void showError(final String hint) {
        // Loaders may call this off the main thread, so the view changes are posted to the UI
        // thread through a view's message queue.
        mInfoLayout.post(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mErrorView.setText(hint);
            }
        });
    }

    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("tid", mTid);
        outState.putString("pid", mPid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TO_TOPIC:
                if (resultCode == Activity.RESULT_OK) {
                    startActivity(new Intent(getActivity(),
                            ForumViewActivity.class)
                            .setAction(Intent.ACTION_VIEW).setData(
                                    UriUtil.formatUriFromTid(mTid)));
                }
                break;
            case REQUEST_REPLY_POST:
                if (resultCode == Activity.RESULT_OK) {
                    // After a successful login the reply view opens, as it would have if the user
                    // had been logged in.
                    mReplyLayout.showReplyView(null);
                }
                break;
            case REQUEST_REPORT_POST:
                if (resultCode == Activity.RESULT_OK) {
                    // A login changes the cookie, so any running cookie task is cancelled, the old
                    // cookie is dropped and a new one is loaded; the report is sent once it
                    // arrives.
                    if (mLoadCookieTask != null) {
                        mLoadCookieTask.cancel(false);
                    }
                    mCookie = null;
                    mLoadCookieTask = new LoadCookieAsyncTask() {
                        protected void onPostExecute(Object result) {
                            // A cancelled task, or one that finishes after the activity has gone,
                            // neither stores the cookie nor reports.
                            if (!isCancelled() && Util.isActivityAvailable(getActivity())) {
                                mCookie = (Map<String, String>) result;
                                ActionUtil.reportPost(getActivity(), mPid, mTid, mCookie);
                            }
                        };
                    };
                    mLoadCookieTask.execute(getActivity());
                }
                break;
            case IntentExtra.REQUEST_PICK_IMAGE:
                // images picked from the gallery
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picker returns its chosen file paths in the "image_list" extra; a
                    // missing list adds nothing.
                    List<String> imagePaths = data
                            .getStringArrayListExtra("image_list");
                    if (imagePaths != null) {
                        mReplyLayout.addImage(imagePaths);
                    }
                }
                break;
            case IntentExtra.REQUEST_TAKE_PHOTO:
                // photo taken with the camera
                if (resultCode == Activity.RESULT_OK && mTempCameraFile != null) {
                    String path = mTempCameraFile.getPath();
                    mReplyLayout.addImage(path);
                    mTempCameraFile = null;
                }
                break;
        }
    }

    private void ensureCookie() {
        // Starts a cookie load only when no cookie is held and Util.isAsyncTaskAvailable returns
        // false for the current task, so repeated calls do not stack tasks.
        if (mCookie == null && !Util.isAsyncTaskAvailable(mLoadCookieTask)) {
            mLoadCookieTask = new LoadCookieAsyncTask() {
                protected void onPostExecute(Object result) {
                    if (!isCancelled() && Util.isActivityAvailable(getActivity())) {
                        mCookie = (Map<String, String>) result;
                    }
                };
            };
            mLoadCookieTask.execute(getActivity());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuInfo menuInfo = item.getMenuInfo();
        // The cast assumes every context menu here comes from a UrlImageView, whose menu info
        // carries the image URL.
        UrlImageView.UrlContextMenuInfo info = (UrlImageView.UrlContextMenuInfo) menuInfo;
        switch (item.getItemId()) {
            case R.id.save:
                ImageUtils.saveImageToGallery(getActivity(), info.url);
                break;
            case R.id.qrcode:
                ImageUtils.decodeQRcode(getActivity(), info.url);
                break;
        }
        // Returns the superclass result after acting on save or QR decode.
        return super.onContextItemSelected(item);
    }

    private void ensureActionBar() {
        if (mActionBar == null) {
            // The host activity must be a ForumViewActivity; the listener is attached only once,
            // while mActionBar is still null.
            mActionBar = ((ForumViewActivity) getActivity())
                    .getTitleActionBar();
            mActionBar
                    .setImageAction(R.drawable.action_bar_menu_bg);
            mActionBar.setOnActionClickListener(actionBarListener);
        }
    }

    private void updateTopic(final Topic topic) {
        // A result equal to the topic already shown is skipped, so reloads do not redraw the
        // header.
        if (topic != null && !topic.equals(mTopic)) {
            mTopic = topic;
            UiUtil.loadUserAvater(mTopicAvatar, mTopic.getAuthorid());
            mTopicTitle.setText(mTopic.getSubject());
            mTopicAuthor.setText(mTopic.getAuthor());
            mTopicFinished = true;
            onLoadFinished();
        }
    }

    private void updatePost(Post post) {
        if (post != null && !post.equals(mPost)) {
            mPost = post;
            UiUtil.loadUserAvater(mPositionAvatar, mPost.authorid);
            // Tapping the author's avatar opens their home page, except in the english flavor,
            // where the tap does nothing.
            mPositionAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!"english".equals(BuildConfig.FLAVOR)) {
                        ActionUtil.viewHomePage(v.getContext(), mPost.authorid);
                    }
                }
            });

            mPostInfo.updatePost(mPost);
            mPositionSegment.fillSegment(post.msgSegments);
            // The title shows the post's position, for example position 5 is passed as "5" into
            // the fragment_post_view string.
            mActionBar.setTitle(getString(R.string.fragment_post_view,
                    String.valueOf(mPost.position)));
            mPostFinished = true;
            onLoadFinished();
        }
    }

    @Override
    public void onLikeClick() {
    }

    @Override
    public void onCancel(Boolean isChanged) {
    }

    @Override
    public void onRepliesClick() {
    }

    @Override
    public void onReplyClick(CharSequence reply) {
        // Uses the tid of the loaded topic, so mTopic has to be set before a reply is sent; the
        // draft goes to SyncService with the "post_comment" action and is posted in the
        // background.
        ReplyDraft draft = new ReplyDraft(null, reply, mTopic.getTid(), mPid);
        Intent intent = new Intent(getActivity(), SyncService.class).setAction(
                "post_comment").putExtra(
                "message", draft);
        getActivity().startService(intent);
    }

    @Override
    public void onTextHintClick() {
        // Open reply post
        BbsAccountManager.getInstance(getActivity()).ensureAccount(getActivity(), new
                BbsAccountManager.SimpleAccountCallback(getActivity()) {
                    // Same account check as for reporting: logged in opens the reply view at once,
                    // otherwise LoginActivity is started and REQUEST_REPLY_POST reopens the view
                    // after a successful login.
                    @Override
                    public void onAccountState(String accountState) {
                        if (isAdded()) {
                            if (accountState.equals("login")) {
                                mReplyLayout.showReplyView(null);
                            } else {
                                startActivityForResult(new Intent(getActivity(), LoginActivity
                                                .class),
                                        REQUEST_REPLY_POST);
                            }
                        }
                    }
                });
    }

    @Override
    public void onAttachImage() {
        ActionUtil.pickImage(this);
    }

    @Override
    public void onAttachPhoto() {
        // When the camera permission still has to be requested (request code 1), the camera is not
        // started by this call.
        boolean requesting = PermissionUtil.checkAndRequestPermission(getActivity(),
                Manifest.permission.CAMERA, 1);
        if (!requesting) {
            // Keeps the returned file so the REQUEST_TAKE_PHOTO result can pass its path to the
            // reply layout.
            mTempCameraFile = CameraUtil.takePhoto(this, R.string.start_camera_failed);
        }
    }
}
