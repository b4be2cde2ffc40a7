/*
 * Runs the forum client's background work on an IntentService worker thread, dispatching each
 * intent action to one routine. Posting routines (topics, replies, questions, feedback, topic
 * refresh) call HttpUtil synchronously. Listing routines queue cookie-carrying Volley requests
 * whose listeners parse JSON with Gson and write rows through the provider's async DB tasks,
 * either replacing a table on refresh or appending to it. Drafts first upload their image spans to
 * get attachment ids, while a status column on the draft's row tracks progress and outcome. The
 * cookie and the db_uri extra are read into fields per intent and shared with callbacks that run
 * later.
 */
package com.miui.miuibbs;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.AttachmentResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.api.PostTopicResult;
import com.miui.miuibbs.business.qanda.askquestion.AskQuestionRequestParams;
import com.miui.miuibbs.business.qanda.askquestion.AskQuestionResult;
import com.miui.miuibbs.myspace.CheckInActivity;
import com.miui.miuibbs.provider.AppConfig;
import com.miui.miuibbs.provider.BaseMessage;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.BbsProvider;
import com.miui.miuibbs.provider.CheckInfo;
import com.miui.miuibbs.provider.CheckRankInfo;
import com.miui.miuibbs.provider.FeedbackDraft;
import com.miui.miuibbs.provider.ForumInfo;
import com.miui.miuibbs.provider.ForumRecommendInfo;
import com.miui.miuibbs.provider.IndexRecommendInfo;
import com.miui.miuibbs.provider.IndexSlideInfo;
import com.miui.miuibbs.provider.Notification;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.PostDraft;
import com.miui.miuibbs.provider.PostInfo;
import com.miui.miuibbs.provider.PrivateConversation;
import com.miui.miuibbs.provider.PublicMessage;
import com.miui.miuibbs.provider.ReplyDraft;
import com.miui.miuibbs.provider.TabInfo;
import com.miui.miuibbs.provider.TopicDraft;
import com.miui.miuibbs.provider.dbAynctask.BulkInsertForDBTask;
import com.miui.miuibbs.provider.dbAynctask.DeleteBeforeBulkInsertForDBTask;
import com.miui.miuibbs.provider.dbAynctask.QueryForDBTask;
import com.miui.miuibbs.provider.dbAynctask.UpdateForDBTask;
import com.miui.miuibbs.provider.option.FeedbackOption;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.receiver.BbsReceiver;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.GsonUtil;
import com.miui.miuibbs.util.HttpUtil;
import com.miui.miuibbs.util.LogUtils;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.AdManager;
import com.miui.miuibbs.utility.ConfigManager;
import com.miui.miuibbs.utility.Constants;
import com.miui.miuibbs.utility.DumpBugreportTimerService;
import com.miui.miuibbs.widget.BbsNotificationManager;
import com.miui.miuibbs.widget.FeedbackBroadcastUtil;
import com.miui.miuibbs.widget.UriImageSpan;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService hands intents to onHandleIntent one at a time on a worker thread. The blocking
 * HttpUtil posts below therefore hold up later intents until they finish. Volley requests only
 * enqueue work and return at once, so their listeners run after onHandleIntent has moved on,
 * possibly after the fields below were overwritten by the next intent.
 */
public class SyncService extends IntentService {
    /**
     * Action strings that callers set on the intent. The switch in onHandleIntent matches these
     * against getAction, alongside literal action strings that have no constant here.
     */
    public static final String POST_TOPIC = "post_topic";
    public static final String REFRESH_TOPIC = "refresh_topic";
    public static final String POST_REPLY = "post_reply";
    public static final String POST_COMMENT = "post_comment";
    public static final String NEW_FEEDBACK = "post_feedback";

    private static final String TAG = SyncService.class.getSimpleName();

    /**
     * Bound to the main looper in onCreate, so showToast can be called from the worker thread or
     * from any callback and the Toast is still created on the main thread.
     */
    private Handler mHandler;
    /**
     * Account cookie reloaded at the start of every intent that has an action. It is passed to
     * each CookieRequest built while handling that intent; ChangeBaseMessageStatusTask loads its
     * own copy instead.
     */
    private Map<String, String> mCookie;
    /**
     * Provider URI from the db_uri extra, replaced (possibly with null) on every non-null intent.
     * Topic-draft status updates use it both as the row source and, in updateForumStatus, as the
     * update target. Callbacks read the field when they run, so they see whatever the latest
     * intent stored.
     */
    private Uri mUri;

    /**
     * Reports the outcome of requestPost to feedback posting. The success method runs only for a
     * reply that parsed and reports success; the failure method runs for no HTTP response or an
     * error reply.
     */
    private interface PostCallback {
        void onPostSuccess();

        void onPostFailed();
    }

    public SyncService() {
        // The TAG string becomes the name of the IntentService worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because a Handler needs a looper; the main
        // looper makes posted Runnables run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Broadcasts the pid of a freshly created post so receivers of the SYNC_SERVICE_CALLBACK
     * action can react. requestPost calls it only when the server result carries a non-empty pid.
     */
    private void dealCallBack(String pid) {
        Intent dealCallBackIntent = new Intent("miui.intent.action.SYNC_SERVICE_CALLBACK");
        dealCallBackIntent.putExtra("pid", pid);
        sendBroadcast(dealCallBackIntent);
    }

    /**
     * Dispatches one intent by its action. Null intents and intents without an action do nothing,
     * and unknown actions fall through the switch with no effect. mUri is set before the action
     * check, so even an intent without an action still overwrites it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mUri = intent.getParcelableExtra("db_uri");
            String action = intent.getAction();
            if (action != null) {
                mCookie = BbsAccountManager.getInstance(this).getAccountCookie();
                switch (action) {
                    case REFRESH_TOPIC:
                        String tid = intent.getStringExtra("tid");
                        // A missing position becomes -1, which requestTopicRefresh turns into a
                        // null lastposition value instead of a number.
                        long position = intent.getLongExtra("position", -1);
                        long limit = intent.getLongExtra("limit", -1);
                        // A positive limit is raised by one, so limit 20 requests 21 posts. Zero,
                        // negative or missing limits fall back to 10.
                        if (limit > 0) {
                            limit = limit + 1;
                        } else {
                            limit = 10;
                        }
                        boolean reverse = intent.getBooleanExtra("reverse", false);
                        requestTopicRefresh(tid, position, limit, reverse);
                        break;
                    // Replies and comments share one path: both carry a ReplyDraft under the
                    // message extra and go to requestPostReply.
                    case POST_REPLY:
                        ReplyDraft replyDraft = intent.getParcelableExtra("message");
                        requestPostReply(replyDraft);
                        break;
                    case POST_COMMENT:
                        replyDraft = intent.getParcelableExtra("message");
                        requestPostReply(replyDraft);
                        break;
                    case POST_TOPIC:
                        TopicDraft topicDraft = intent.getParcelableExtra("message");
                        requestPostTopic(topicDraft);
                        break;
                    case NEW_FEEDBACK:
                        String feedbackJson = intent.getStringExtra("feedback_draft");
                        // A feedback intent without the JSON draft is dropped here, before
                        // prepareNewFeedback sets the BbsReceiver log-building flag.
                        if (feedbackJson != null) {
                            prepareNewFeedback(FeedbackDraft.fromJson(feedbackJson),
                                    intent.getBooleanExtra("need_bugreport", false));
                        }
                        break;
                    // Handles the completion action that follows the bug report requested in
                    // prepareNewFeedback. Its data Uri is the report, which is attached to the
                    // stored feedback draft.
                    case "miui.intent.action.BUGREPORT_COMPLETE":
                        sendPendingFeedback(intent.getData());
                        break;
                    // The braces give each case its own scope, so path, page, type and the other
                    // locals can be declared again in later cases.
                    case "fetch_private_conversation": {
                        String path = ApiManager.getInstance().getPath(Path.KEY_PRIVATE_CONVERSATION_LIST);
                        String page = intent.getStringExtra("page");
                        fetchBaseMessage(path, PrivateConversation.class, page);
                        break;
                    }
                    case "fetch_public_message": {
                        String path = ApiManager.getInstance().getPath(Path.KEY_PUBLIC_MESSAGE_LIST);
                        String page = intent.getStringExtra("page");
                        fetchBaseMessage(path, PublicMessage.class, page);
                        break;
                    }
                    case "fetch_notification": {
                        String page = intent.getStringExtra("page");
                        String type = intent.getStringExtra("notify_type");
                        fetchNotification(page, type);
                        break;
                    }
                    case "update_notification": {
                        String type = intent.getStringExtra("notify_type");
                        changeNotificationStatus(type);
                        break;
                    }
                    case "update_private_conversation": {
                        String id = intent.getStringExtra("private_conversion_id");
                        changePrivateConversationStatus(id);
                        break;
                    }
                    case "update_public_message": {
                        changePublicMessageStatus();
                        break;
                    }
                    case "query_check_status":
                        fetchCheckIn();
                        break;
                    // The refetch actions load the first page without a page parameter. Unless the
                    // response is empty or yields no messages, they replace every row under the
                    // given provider URI.
                    case "refetch_notification": {
                        Uri uri = BbsProvider.sNotifyUri;
                        String path = ApiManager.getInstance().getPath(Path.KEY_NOTIFICATION_LIST);
                        refetchBaseMessage(uri, path, Notification.class);
                        break;
                    }
                    case "refetch_private_conversation": {
                        Uri uri = BbsProvider.sPCUri;
                        String path = ApiManager.getInstance().getPath(Path.KEY_PRIVATE_CONVERSATION_LIST);
                        refetchBaseMessage(uri, path, PrivateConversation.class);
                        break;
                    }
                    case "refetch_public_message": {
                        Uri uri = BbsProvider.sPMUri;
                        String path = ApiManager.getInstance().getPath(Path.KEY_PUBLIC_MESSAGE_LIST);
                        refetchBaseMessage(uri, path, PublicMessage.class);
                        break;
                    }
                    // typeid picks both the API path and the table, through ForumInfo.getPath and
                    // getDbUri. refresh true clears that table before inserting.
                    case "fetch_my_forum": {
                        String page = intent.getStringExtra("page");
                        int type = intent.getIntExtra("typeid", 0);
                        boolean anew = intent.getBooleanExtra("refresh", false);
                        String uid = intent.getStringExtra("uid");
                        fetchMyForum(page, type, anew, uid);
                        break;
                    }
                    case "fetch_my_post": {
                        String page = intent.getStringExtra("page");
                        boolean anew = intent.getBooleanExtra("refresh", false);
                        String uid = intent.getStringExtra("uid");
                        fetchMyPost(page, anew, uid);
                        break;
                    }
                    case "fetch_check_rank": {
                        String page = intent.getStringExtra("page");
                        int type = intent.getIntExtra("typeid", 0);
                        boolean anew = intent.getBooleanExtra("refresh", false);
                        fetchCheckRank(page, type, anew);
                        break;
                    }
                    case "fetch_index_slide": {
                        fetchIndexSlide();
                        break;
                    }
                    case "fetch_tab_list": {
                        String type = intent.getStringExtra("tab_list_type");
                        fetchTabList(type);
                        break;
                    }
                    // Unlike the other refresh flags, these two default to true, so an intent
                    // without the extra clears the stored list.
                    case "fetch_index_recommend": {
                        String page = intent.getStringExtra("page");
                        boolean isRefresh = intent.getBooleanExtra("refresh", true);
                        fetchIndexRecommend(page, isRefresh);
                        break;
                    }
                    case "fetch_forum_recommend": {
                        long lastPost = intent.getLongExtra("last_post", 0);
                        boolean isRefresh = intent.getBooleanExtra("refresh", true);
                        fetchForumRecommend(lastPost, isRefresh);
                        break;
                    }
                    case "fetch_q_and_a_ask":
                        AskQuestionRequestParams askQuestionRequestParams = intent.getParcelableExtra("message");
                        fetchAskQuestion(askQuestionRequestParams);
                        break;
                }
            }
        }
    }

    /**
     * Posts a question as a new topic synchronously. It uploads the image spans, embeds their ids
     * in the message and shows the server's desc as a toast. Unlike requestPostTopic, it sends no
     * attachnew list and updates no draft row.
     */
    private void fetchAskQuestion(AskQuestionRequestParams askQuestionRequestParams) {
        if (askQuestionRequestParams != null) {
            final List<String> tAttachIds = handleSpans(askQuestionRequestParams);
            // do not post the question when there are "" in tAttachIds.
            if (tAttachIds.contains("")) {
                showToast(getString(R.string.post_fail, getString(R.string.upload_fail)));
                return;
            }

            // formatMessage replaces the image spans with attachment ids from a list that, after
            // the check above, holds no empty entry.
            Map<String, String> tPostParams = UriUtil.queryBuilder()
                    .put("fid", askQuestionRequestParams.fid)
                    .put("subject", askQuestionRequestParams.getSubject())
                    .put("message", askQuestionRequestParams.formatMessage(tAttachIds))
                    .put("fromClient", Constants.FROM_CLIENT)
                    .put("feedbackId", askQuestionRequestParams.feedbackId)
                    .put("special", askQuestionRequestParams.special)
                    .put("rewardprice", askQuestionRequestParams.rewardprice)
                    .build();
            // Questions go to the same KEY_NEW_TOPIC endpoint as ordinary topics; in the request
            // they differ only by the feedbackId, special and rewardprice fields.
            String tUrlString = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_NEW_TOPIC)).toString();
            String tResponse = HttpUtil.postAsString(this, tUrlString, tPostParams);
            // A null response counts as a transport failure and is reported with the fixed HTTP
            // ERROR text. A body that Gson cannot parse is logged through LogUtils.errorReport
            // without a toast.
            if (tResponse == null) {
                showToast(getResources().getString(R.string.post_fail, "HTTP ERROR"));
            } else {
                try {
                    AskQuestionResult result = new Gson().fromJson(tResponse, AskQuestionResult.class);
                    if (null != result) {
                        showToast(result.getDesc());
                    }
                } catch (JsonSyntaxException e) {
                    LogUtils.errorReport(TAG, tUrlString, tPostParams, null, tResponse);
                }
            }
        }
    }

    /**
     * Loads a page of forum recommendations. lastPost 0 means the first page and sends no lastpost
     * parameter; any other value is passed as a cursor. refresh replaces the whole table,
     * otherwise rows are appended.
     */
    private void fetchForumRecommend(long lastPost, final boolean refresh) {
        Map<String, String> params = null;
        if (lastPost != 0) {
            params = UriUtil.queryBuilder()
                    .put("lastpost", String.valueOf(lastPost))
                    .build();
        }

        final String url = UriUtil.buildUri(ApiManager.getInstance()
                .getPath(Path.FORUM_RECOMMEND), params).toString();
        final RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        // The listener runs after onHandleIntent has returned. refresh and url are final captures,
        // so they keep the values of this call.
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        List<ForumRecommendInfo> infos = new Gson().fromJson(response, new TypeToken<List<ForumRecommendInfo>>() {
                        }.getType());
                        // A refresh also resets the stored last ad index of tab2 to -1, before the
                        // table is rebuilt.
                        if (refresh) {
                            AdManager.getInstance(SyncService.this).saveLastAdIndex("tab2", -1);
                            deleteAfterSaveForumRecommend(infos);
                        } else {
                            saveForumRecommend(infos);
                        }
                    } catch (JsonSyntaxException e) {
                        // Every failure path (parse error, empty body, Volley error) still
                        // notifies the URI. Observers waiting on this list therefore hear back
                        // even when nothing is written.
                        notifyDbChange(BbsProvider.sForumRecommendUri);
                        CrashReport.postCatchedException(e);
                        LogUtils.errorReport(TAG, url, null, null, response);
                    }
                } else {
                    notifyDbChange(BbsProvider.sForumRecommendUri);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyDbChange(BbsProvider.sForumRecommendUri);
            }
        }));
    }

    /**
     * Fires a change on the URI without writing anything, for callers whose request produced no
     * rows.
     */
    private void notifyDbChange(Uri uri) {
        ContentResolver resolver = getContentResolver();
        resolver.notifyChange(uri, null);
    }

    /**
     * Hands the converted rows to a task that deletes every row under the URI (null selection) and
     * then bulk inserts. A null or empty list passes a null array to the task.
     */
    private void deleteAfterSaveForumRecommend(List<ForumRecommendInfo> infos) {
        DeleteBeforeBulkInsertForDBTask tDeleteForDBTask = new DeleteBeforeBulkInsertForDBTask(this, ForumRecommendInfo.getDbUri(), null, null, null);
        tDeleteForDBTask.execute(getForumRecommend(infos));
    }

    /**
     * Appends only. A null or empty list leaves the table untouched and starts no task.
     */
    private void saveForumRecommend(List<ForumRecommendInfo> infos) {
        if (infos != null && infos.size() > 0) {
            BulkInsertForDBTask tBulkInsertForDBTask = new BulkInsertForDBTask(this, ForumRecommendInfo.getDbUri(), null);
            tBulkInsertForDBTask.execute(getForumRecommend(infos));
        }
    }

    /**
     * Converts each info with toContentValues. As a side effect, it stores the last item's
     * lastpost in the application; for three items, the third one's lastpost is kept. A null or
     * empty list returns null and leaves the stored value unchanged.
     */
    private ContentValues[] getForumRecommend(List<ForumRecommendInfo> infos) {
        ContentValues[] contentValues = null;
        if (infos != null && infos.size() > 0) {
            contentValues = new ContentValues[infos.size()];
            for (int i = 0; i < infos.size(); i++) {
                contentValues[i] = infos.get(i).toContentValues();
            }
            BbsApplication bbsApplication = (BbsApplication) getApplication();
            bbsApplication.setForumLastPost(infos.get(infos.size() - 1).getLastpost());
        }
        return contentValues;
    }

    /**
     * Same flow as fetchForumRecommend, but paged by a page string. A refresh resets tab1's ad
     * index, and parse failures are reported together with the request params.
     */
    private void fetchIndexRecommend(String page, final boolean refresh) {
        Map<String, String> params = UriUtil.queryBuilder()
                .put("page", page)
                .build();
        final String url = UriUtil.buildUri(ApiManager.getInstance()
                .getPath(Path.INDEX_RECOMMEND), params).toString();
        final RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        List<IndexRecommendInfo> infos = new Gson().fromJson(response, new TypeToken<List<IndexRecommendInfo>>() {
                        }.getType());
                        if (refresh) {
                            AdManager.getInstance(SyncService.this).saveLastAdIndex("tab1", -1);
                            deleteAfterSaveIndexRecommend(infos);
                        } else {
                            saveIndexRecommend(infos);
                        }
                    } catch (JsonSyntaxException e) {
                        notifyDbChange(BbsProvider.sIndexRecommendUri);
                        CrashReport.postCatchedException(e);
                        LogUtils.errorReport(TAG, url, params, null, response);
                    }
                } else {
                    notifyDbChange(BbsProvider.sIndexRecommendUri);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyDbChange(BbsProvider.sIndexRecommendUri);
            }
        }));
    }

    private void deleteAfterSaveIndexRecommend(List<IndexRecommendInfo> infos) {
        DeleteBeforeBulkInsertForDBTask tDeleteForDBTask = new DeleteBeforeBulkInsertForDBTask(this, IndexRecommendInfo.getDbUri(), null, null, null);
        tDeleteForDBTask.execute(getIndexRecommend(infos));
    }

    private void saveIndexRecommend(List<IndexRecommendInfo> infos) {
        if (infos != null && infos.size() > 0) {
            BulkInsertForDBTask tBulkInsertForDBTask = new BulkInsertForDBTask(this, IndexRecommendInfo.getDbUri(), null);
            tBulkInsertForDBTask.execute(getIndexRecommend(infos));
        }
    }

    private ContentValues[] getIndexRecommend(List<IndexRecommendInfo> infos) {
        ContentValues[] contentValues = null;
        if (infos != null && infos.size() > 0) {
            contentValues = new ContentValues[infos.size()];
            for (int i = 0; i < infos.size(); i++) {
                contentValues[i] = infos.get(i).toContentValues();
            }
        }
        return contentValues;
    }

    /**
     * Synchronous delete of all rows in the index recommendation table through the
     * ContentResolver, with no insert afterwards.
     */
    private void deleteIndexRecommend() {
        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(IndexRecommendInfo.getDbUri(), null, null);
    }

    private void deleteForumRecommend() {
        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(ForumRecommendInfo.getDbUri(), null, null);
    }

    /**
     * Loads the tab list of one type and replaces only the stored tabs of that type. The first
     * forum_tab entry gets a fixed icon and, when the app config has a device forum, that forum's
     * url and name. No error listener is set, so network errors change nothing.
     */
    private void fetchTabList(final String type) {
        Map<String, String> params = UriUtil.queryBuilder()
                .put("type", type)
                .build();
        final String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.TAB_LIST), params).toString();
        final RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        TabInfo[] infos = new Gson().fromJson(response, TabInfo[].class);
                        // setType runs for every element, which deleteAfterSaveTab relies on when
                        // it takes the first element's type as the delete selection.
                        for (int i = 0; i < infos.length; ++i) {
                            if ("forum_tab".equals(type) && i == 0) {
                                infos[i].setIcon("http://attach.bbs.example/album/201607/25/163641rhur5z242d9xz357.png");
                                AppConfig tAppConfig = ConfigManager.getInstance(getApplicationContext()).getAppConfig();
                                if (tAppConfig != null && tAppConfig.getForumConfig() != null
                                        && tAppConfig.getForumConfig().getDeviceForum() != null) {
                                    infos[i].setUrl(tAppConfig.getForumConfig().getDeviceForum().getUrl());
                                    infos[i].setName(tAppConfig.getForumConfig().getDeviceForum().getName());
                                }
                            }
                            infos[i].setType(type);
                        }
                        deleteAfterSaveTab(infos);
                    } catch (JsonSyntaxException e) {
                        CrashReport.postCatchedException(e);
                        LogUtils.errorReport(TAG, url, params, null, response);
                    }
                }
            }
        }, null));
    }

    private void saveTab(TabInfo[] infos) {
        if (infos != null && infos.length > 0) {
            BulkInsertForDBTask tBulkInsertForDBTask = new BulkInsertForDBTask(this, TabInfo.getDbUri(), null);
            tBulkInsertForDBTask.execute(getSaveTab(infos));
        }
    }

    private ContentValues[] getSaveTab(TabInfo[] infos) {
        ContentValues[] contentValues = null;
        if (infos != null && infos.length > 0) {
            contentValues = new ContentValues[infos.length];
            for (int i = 0; i < infos.length; i++) {
                contentValues[i] = infos[i].toContentValues();
            }
        }
        return contentValues;
    }

    /**
     * An empty array returns before deleting, so an empty response keeps the old tabs of that
     * type. Otherwise rows whose TYPE equals the first element's type are deleted and the new ones
     * inserted.
     */
    private void deleteAfterSaveTab(TabInfo[] infos) {
        if (infos.length == 0) {
            return;
        }
        DeleteBeforeBulkInsertForDBTask tDeleteForDBTask = new DeleteBeforeBulkInsertForDBTask(this, TabInfo.getDbUri(), TabInfo.TYPE + "=?", new String[]{infos[0].getType()}, null);
        tDeleteForDBTask.execute(getSaveTab(infos));
    }

    /**
     * Replaces the whole index slide table with the server's list. An empty body or a parse
     * failure writes nothing and notifies no observer.
     */
    private void fetchIndexSlide() {
        final String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.IMAGE_SLIDE)).toString();
        final RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (StringUtils.notEmpty(response)) {
                    try {
                        IndexSlideInfo[] indexSlideInfos = new Gson().fromJson(response, IndexSlideInfo[].class);
                        deleteAfterSaveIndexSlide(indexSlideInfos);
                    } catch (JsonSyntaxException e) {
                        CrashReport.postCatchedException(e);
                        LogUtils.errorReport(TAG, url, null, null, response);
                    }
                }
            }

        }, null));
    }

    private ContentValues[] getIndexSlideInfoContentValues(IndexSlideInfo[] infos) {
        ContentValues[] contentValues = null;
        if (infos != null && infos.length > 0) {
            contentValues = new ContentValues[infos.length];
            for (int i = 0; i < infos.length; i++) {
                contentValues[i] = infos[i].toContentValues();
            }
        }
        return contentValues;
    }

    private void deleteAfterSaveIndexSlide(IndexSlideInfo[] infos) {
        DeleteBeforeBulkInsertForDBTask tDeleteForDBTask = new DeleteBeforeBulkInsertForDBTask(this, IndexSlideInfo.getDbUri(), null, null, null);
        tDeleteForDBTask.execute(getIndexSlideInfoContentValues(infos));
    }

    /**
     * Loads a check-in rank page. The response is a BaseResponse envelope whose data field holds
     * the rank array, parsed by a second Gson call only when isSuccess is true. type chooses both
     * the path and the table. Catching JsonParseException also covers the JsonSyntaxException that
     * fromJson throws; failures are only printed.
     */
    private void fetchCheckRank(String page, final int type, final boolean refresh) {
        Map<String, String> params = new HashMap<>();
        params.put("page", page);
        final String url = UriUtil.buildUri(ApiManager.getInstance().getPath(CheckRankInfo.getPath(type)), params).toString();
        final RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        Gson gson = new Gson();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.isSuccess()) {
                            Gson gsonInfo = new Gson();
                            CheckRankInfo[] infos = gsonInfo.fromJson(baseResponse.data, CheckRankInfo[].class);
                            if (refresh) {
                                deleteAndSaveCheckInfo(infos, type);
                            } else {
                                saveCheckInRank(infos, type);
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null));
    }

    private void deleteAndSaveCheckInfo(CheckRankInfo[] infos, int type) {
        DeleteBeforeBulkInsertForDBTask tDeleteForDBTask = new DeleteBeforeBulkInsertForDBTask(this, CheckRankInfo.getDbUri(type), null, null, null);
        tDeleteForDBTask.execute(getCheckInRankContentValues(infos));
    }

    private void saveCheckInRank(CheckRankInfo[] infos, int type) {
        if (infos != null && infos.length > 0) {
            BulkInsertForDBTask tBulkInsertForDBTask = new BulkInsertForDBTask(this, CheckRankInfo.getDbUri(type), null);
            tBulkInsertForDBTask.execute(getCheckInRankContentValues(infos));
        }
    }

    private ContentValues[] getCheckInRankContentValues(CheckRankInfo[] infos) {
        ContentValues[] contentValues = null;
        if (infos != null && infos.length > 0) {
            contentValues = new ContentValues[infos.length];
            for (int i = 0; i < infos.length; i++) {
                contentValues[i] = infos[i].toContentValues();
            }
        }
        return contentValues;
    }

    /**
     * Loads a page of posts, adding uid only when it is non-null. A refresh replaces the whole
     * post table, otherwise rows are appended. An empty body, a parse failure and a Volley error
     * all notify sMyPostUri.
     */
    private void fetchMyPost(String page, final boolean refresh, String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("page", page);
        if (uid != null) {
            params.put("uid", uid);
        }
        final String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.MY_POST), params).toString();
        final RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        PostInfo[] infos = new Gson().fromJson(response, PostInfo[].class);
                        if (refresh) {
                            deleteAfterSavePost(infos);
                        } else {
                            savePost(infos);
                        }
                    } catch (JsonParseException e) {
                        notifyDbChange(BbsProvider.sMyPostUri);
                        e.printStackTrace();
                    }
                } else {
                    notifyDbChange(BbsProvider.sMyPostUri);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyDbChange(BbsProvider.sMyPostUri);
            }
        }));
    }

    private void savePost(PostInfo[] infos) {
        if (infos != null && infos.length > 0) {
            BulkInsertForDBTask tBulkInsertForDBTask = new BulkInsertForDBTask(this, PostInfo.getDbUri(), null);
            tBulkInsertForDBTask.execute(getPostContextValues(infos));
        }
    }

    private ContentValues[] getPostContextValues(PostInfo[] infos) {
        ContentValues[] contentValues = null;
        if (infos != null && infos.length > 0) {
            contentValues = new ContentValues[infos.length];
            for (int i = 0; i < infos.length; i++) {
                contentValues[i] = infos[i].toContentValues();
            }
        }
        return contentValues;
    }

    private void deleteAfterSavePost(PostInfo[] infos) {
        DeleteBeforeBulkInsertForDBTask tDeleteForDBTask = new DeleteBeforeBulkInsertForDBTask(this, PostInfo.getDbUri(), null, null, null);
        tDeleteForDBTask.execute(getPostContextValues(infos));
    }

    /**
     * Same pattern as fetchMyPost, keyed by type. An empty body writes nothing and does not
     * notify, while parse failures and Volley errors notify ForumInfo.getDbUri(type).
     */
    private void fetchMyForum(String page, final int type, final boolean refresh,
                              String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("page", page);
        if (uid != null) {
            params.put("uid", uid);
        }
        final String url = UriUtil.buildUri(ApiManager.getInstance().getPath(ForumInfo.getPath(type)), params).toString();
        final RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        ForumInfo[] infos = new Gson().fromJson(response, ForumInfo[].class);
                        if (refresh) {
                            deleteAfterSaveForum(infos, type);
                        } else {
                            saveForum(infos, type);
                        }
                    } catch (JsonParseException e) {
                        notifyDbChange(ForumInfo.getDbUri(type));
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyDbChange(ForumInfo.getDbUri(type));
            }
        }));
    }

    private void deleteAfterSaveForum(ForumInfo[] infos, int type) {
        DeleteBeforeBulkInsertForDBTask tDeleteForDBTask = new DeleteBeforeBulkInsertForDBTask(this, ForumInfo.getDbUri(type), null, null, null);
        tDeleteForDBTask.execute(getForumContentValues(infos));
    }

    private void saveForum(ForumInfo[] infos, int type) {
        if (infos != null && infos.length > 0) {
            BulkInsertForDBTask tBulkInsertForDBTask = new BulkInsertForDBTask(this, ForumInfo.getDbUri(type), null);
            tBulkInsertForDBTask.execute(getForumContentValues(infos));
        }
    }

    private ContentValues[] getForumContentValues(ForumInfo[] infos) {
        ContentValues[] contentValues = null;
        if (infos != null && infos.length > 0) {
            contentValues = new ContentValues[infos.length];
            for (int i = 0; i < infos.length; i++) {
                contentValues[i] = infos[i].toContentValues();
            }
        }
        return contentValues;
    }

    /**
     * Fetches the posts of one topic synchronously and bulk inserts them into sPostUri without
     * deleting existing rows. An empty tid or a null response returns quietly. A JSON error prints
     * the trace and writes nothing, because rows are built only after the whole array has been
     * read.
     */
    private void requestTopicRefresh(String tid, long position, long limit, boolean reverse) {
        if (TextUtils.isEmpty(tid)) {
            return;
        }

        String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_POST_LIST)).toString();

        try {
            // Negative position sends null for lastposition, and reverse false sends null for
            // reverse. For example, the call made after a reply (position 0, limit 10, reverse
            // true) sends lastposition 0, limit 10 and reverse 1.
            UriUtil.QueryBuilder builder = UriUtil.queryBuilder()
                    .put("tid", tid)
                    .put("lastposition", position >= 0 ? String.valueOf(position) : null)
                    .put("limit", String.valueOf(limit))
                    .put("reverse", reverse ? "1" : null);
            Map<String, String> params = builder.build();
            String response = HttpUtil.getAsString(this, url, params);
            if (response == null) {
                return;
            }
            JSONArray jsonArray = new JSONArray(response);
            int len = jsonArray.length();
            List<Post> postList = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                postList.add(new Post((JSONObject) jsonArray.get(i)));
            }

            refreshPostList(tid, postList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null posts are skipped, so the array can be shorter than the list. An empty list still
     * starts a bulk insert with a zero-length array.
     */
    private void refreshPostList(String tid, List<Post> newList) {
        List<ContentValues> values = new ArrayList<>();
        for (Post post : newList) {
            if (post != null) {
                values.add(post.toContentValues());
            }
        }
        BulkInsertForDBTask tBulkInsertForDBTask = new BulkInsertForDBTask(this, BbsProvider.sPostUri, null);
        tBulkInsertForDBTask.execute(values.toArray(new ContentValues[values.size()]));
    }

    /**
     * Posts a reply synchronously. pid, when present, is sent as replyTo. The attachment ids go
     * both into the message text and into attachnew. Any failed upload stops the reply with a
     * toast before anything is posted.
     */
    private void requestPostReply(ReplyDraft replyDraft) {
        if (replyDraft != null) {
            String tid = replyDraft.getTid();
            String pid = replyDraft.getPid();
            List<String> attachIds = handleSpans(replyDraft);
            // do not post the reply when there are "" in attachIds.
            if (attachIds.contains("")) {
                showToast(getString(R.string.post_fail, getString(R.string.upload_fail)));
                return;
            }
            String message = replyDraft.formatMessage(attachIds);         // replace spans to aid
            // List.toString gives the bracketed form, so ids 12 and 34 become "[12, 34]" and no
            // uploads give "[]".
            String attachmentParam = attachIds.toString();

            Map<String, String> tPostParams = new HashMap<>();
            tPostParams.put("tid", tid);
            tPostParams.put("message", message);
            if (pid != null) {
                tPostParams.put("replyTo", pid);
            }
            tPostParams.put("attachnew", attachmentParam);
            tPostParams.put("fromClient", Constants.FROM_CLIENT);
            // Passing tid makes requestPost treat this as a reply: on a parsed result it refreshes
            // the topic, and it skips the draft-row status updates.
            requestPost(tid, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_REPLY_TOPIC)).toString(), tPostParams, null);
        }
    }

    /**
     * Posts a new topic. If an upload failed and mUri is set, it does not post; instead it finds
     * the draft's row, marks it -2 and saves the draft to preferences with from set to 2.
     * Otherwise it posts through requestPost, which makes the same row update on an HTTP failure.
     */
    private void requestPostTopic(final TopicDraft topicDraft) {
        if (topicDraft != null) {
            final List<String> tAttachIds = handleSpans(topicDraft);

            // do not post the topic when there are "" in tAttachIds.
            if (tAttachIds.contains("")) {
                if (mUri != null) {
                    // Rows are matched by the packed JSON of the draft, so the string built here
                    // must equal the value stored in the TOPIC_DRAFT column.
                    QueryForDBTask tQueryForDBTask = new QueryForDBTask(this, mUri, null, ForumRecommendInfo.TOPIC_DRAFT + "=?",
                            new String[]{getPackTopicDraftString(mUri, topicDraft)}, null, new QueryForDBTask.OnSimpleQueryFinishListener() {
                        @Override
                        public void onQuerySuccess(Cursor cursor) {
                            ForumRecommendInfo tForumRecommendInfo = new ForumRecommendInfo(cursor);
                            cursor.close();
                            if (tForumRecommendInfo != null) {
                                TopicDraft tDraft = tForumRecommendInfo.getTopicDraft();
                                if (tDraft != null) {
                                    // assume failed
                                    try {
                                        // Packed before setFrom(2) changes the draft, so the
                                        // selection string reflects the row as it was read.
                                        String tInfoString = TopicDraft.packTopicDraft(tDraft);
                                        tDraft.setFrom(2);
                                        PreferencesUtil.saveTopicDraft(getApplicationContext(), tDraft);
                                        updateForumStatus(tForumRecommendInfo, tInfoString, -2.0F);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    tQueryForDBTask.execute();
                }
            } else {
                Map<String, String> tPostParams = UriUtil.queryBuilder()
                        .put("fid", topicDraft.getFid())
                        .put("subject", topicDraft.getSubject())
                        .put("typeid", topicDraft.getTypeId())
                        .put("message", topicDraft.formatMessage(tAttachIds))
                        .put("attachnew", tAttachIds.toString())
                        .put("fromClient", Constants.FROM_CLIENT)
                        .build();
                requestPost(null, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_NEW_TOPIC)).toString(), tPostParams, topicDraft, null);
            }
        }
    }

    /**
     * Builds the key that finds a draft's row: a copy holding subject, message, fid, type id and
     * from. A Spannable message is turned into HTML first, so the packed JSON holds markup rather
     * than span objects. Returns null for a null draft or when packing throws.
     */
    private String getPackTopicDraftString(Uri uri, TopicDraft topicDraft) {
        String tInforString = null;
        if (topicDraft != null) {
            TopicDraft tNewDraft = new TopicDraft(topicDraft.getSubject(), topicDraft.getMessage(), topicDraft.getFid(), topicDraft.getTypeId());
            tNewDraft.setFrom(topicDraft.getFrom());
            if (tNewDraft.getMessage() instanceof SpannableString) {
                tNewDraft.setMessage(Html.toHtml((SpannableString) tNewDraft.getMessage()));
            }
            try {
                tInforString = TopicDraft.packTopicDraft(tNewDraft);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tInforString;
    }

    /**
     * Writes the row back with the new status and the draft's fid, selecting by draftString on
     * mUri; does nothing when the row has no draft. Callers pass the status: the upload loop
     * passes -1 plus progress, failures pass -2 and a posted topic passes -3.
     */
    private void updateForumStatus(ForumRecommendInfo info, String draftString, float status) {
        TopicDraft tDraft = info.getTopicDraft();
        if (tDraft != null) {
            info.setStatus(status);
            info.setFid(tDraft.getFid());
            ContentValues tContentValues = info.toContentValues();
            UpdateForDBTask tUpdateForDBTask = new UpdateForDBTask(this, mUri, ForumRecommendInfo.TOPIC_DRAFT + "=?", new String[]{draftString}, null);
            tUpdateForDBTask.execute(tContentValues);
        }
    }

    // replace spans to aid
    private List<String> handleSpans(PostDraft draft) {
        // Uploads each image span in order and collects the attachment ids. A UriImageSpan gives
        // its Uri directly; an ImageSpan's source string is turned into one. The returned list
        // either holds one id per span, or ends with "" at the first span that produced no id,
        // which every caller treats as failure.
        List<String> tHandleResults = new ArrayList<>();
        if (draft != null && draft.getSpans() != null && !draft.getSpans().isEmpty()) {
            final List<Object> tSpans = draft.getSpans();
            for (int i = 0; i < tSpans.size(); i++) {
                Object tObj = tSpans.get(i);
                try {
                    // A span of any other kind uploads nothing and adds no id, so the finally
                    // block below ends handling with "" for it as well.
                    if (tObj instanceof UriImageSpan || tObj instanceof ImageSpan) {
                        Uri tUri;
                        if (tObj instanceof UriImageSpan) {
                            tUri = ((UriImageSpan) tObj).getUri();
                        } else {
                            tUri = UriUtil.buildUri(((ImageSpan) tObj).getSource());
                        }
                        String tAttachId = requestUploadAttachment(tUri);
                        if (!StringUtils.isEmpty(tAttachId)) {
                            tHandleResults.add(tAttachId);
                        } else {
                            break;  // there is a failed upload, no need to handle other spans
                        }

                        // Progress spreads 90% across the spans. With two spans, tProgress is 0.45
                        // after the first (row status -0.55) and 0.9 after the second (status
                        // -0.1).
                        final float tProgress = (float) (i + 1) * 0.9F / tSpans.size();
                        // The row is looked up only when mUri is set. The query and its update run
                        // asynchronously, so uploading the next span does not wait for them.
                        if (mUri != null) {
                            QueryForDBTask tQueryForDBTask = new QueryForDBTask(this, mUri, null, ForumRecommendInfo.TOPIC_DRAFT + "=?",
                                    new String[]{getPackTopicDraftString(mUri, (TopicDraft) draft)}, null, new QueryForDBTask.OnSimpleQueryFinishListener() {
                                @Override
                                public void onQuerySuccess(Cursor cursor) {
                                    ForumRecommendInfo tForumRecommendInfo = new ForumRecommendInfo(cursor);
                                    cursor.close();
                                    if (tForumRecommendInfo != null) {
                                        try {
                                            String tInfoString = TopicDraft.packTopicDraft(tForumRecommendInfo.getTopicDraft());
                                            // sending status, advanced by the upload progress
                                            updateForumStatus(tForumRecommendInfo, tInfoString, -1.0F + tProgress);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            tQueryForDBTask.execute();
                        }
                    }
                } catch (JSONException | IOException e) {
                    // An upload error (a server failure turned into IOException, or a JSON error)
                    // stops the loop; the finally clause then appends "".
                    e.printStackTrace();
                    break;
                } finally {
                    // a span without an attachment id marks the result as failed and stops handling
                    if (tHandleResults.size() < i + 1) {
                        // Returning from finally ends the method even on the break paths, so at
                        // most one "" is added and it is always the last element.
                        tHandleResults.add("");
                        return tHandleResults;
                    }
                }
            }
        }
        return tHandleResults;
    }

    /**
     * Sets BbsReceiver.mIsBuildingLog before either branch; every path that ends the feedback
     * calls BbsReceiver.resetStatus. Without a bug report, the feedback is posted now. Otherwise
     * the draft is saved to preferences, notification 4 is cancelled, a code is sent through
     * FeedbackBroadcastUtil and DumpBugreportTimerService is started. Posting resumes in
     * sendPendingFeedback when BUGREPORT_COMPLETE arrives.
     */
    private void prepareNewFeedback(FeedbackDraft feedbackDraft, boolean needBugreport) {
        BbsReceiver.mIsBuildingLog = true;
        if (!needBugreport) {
            postNewFeedback(feedbackDraft);
        } else {
            FeedbackBroadcastUtil.handleSecretCode(this, "284");
            BbsNotificationManager.getInstance(this).cancel(4);
            PreferencesUtil.saveFeedbackDraft(this, feedbackDraft);
            startService(new Intent(this, DumpBugreportTimerService.class));
        }
    }

    /**
     * Uploads one file and returns its attachment id. The Uri's string is first tried as a local
     * file path; otherwise the Uri itself is posted. A parsed failure shows a toast and throws
     * IOException with the server's desc. A null Uri or a null parse result returns null, which
     * callers treat as no id.
     */
    private String requestUploadAttachment(Uri uri) throws IOException, JSONException {
        String attachId = null;
        if (uri != null) {
            String uploadUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_UPLOAD_FILE)).toString();
            String response;
            File tFile = new File(uri.toString());
            if (tFile.exists()) {
                response = HttpUtil.postAsFile(this, uploadUrl, tFile);
            } else {
                response = HttpUtil.postAsFile(this, uploadUrl, uri);
            }
            AttachmentResult result = new Gson().fromJson(response, AttachmentResult.class);
            if (result != null) {
                if (result.isSuccess()) {
                    attachId = result.getAid();
                } else {
                    final String desc = result.getDesc();
                    showToast(getString(R.string.error_upload, desc));
                    throw new IOException(desc);
                }
            }
        }
        return attachId;
    }

    /**
     * Joins the formatted attachments with CRLF: ids a and b give formateAttachment(a), then
     * "\r\n", then formateAttachment(b). Null or empty input gives an empty string.
     */
    private String getAttachmentMessage(List<String> attachIds) {
        String message = "";
        if (attachIds != null && !attachIds.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String attachId : attachIds) {
                if (builder.length() > 0) {
                    builder.append("\r\n");
                }
                builder.append(FormatUtil.formateAttachment(attachId));
            }
            message = builder.toString();
        }
        return message;
    }

    /**
     * Uploads the feedback attachments and the optional bug report, then posts the feedback while
     * updating BbsNotificationManager. Notification 1 shows progress, 2 is shown on failure and 3
     * on success. A null draft only resets the receiver status.
     */
    private void postNewFeedback(final FeedbackDraft feedbackDraft) {
        if (feedbackDraft == null) {
            BbsReceiver.resetStatus();
            return;
        }

        String tMessage = null;
        List<String> tAttachIds = new ArrayList<>();
        String tOptions = feedbackDraft.getOptions();
        final BbsNotificationManager tManager = BbsNotificationManager.getInstance(this);
        tManager.setFeedbackDraft(feedbackDraft);
        tManager.cancel(2);
        tManager.showNotification(1, 0);
        try {
            // Arrays.asList is applied to getAttachUris directly, so the draft must return a
            // non-null array here.
            List<Uri> tAttachUris = Arrays.asList(feedbackDraft.getAttachUris());

            if (tAttachUris.size() > 0) {
                int tCount = 0;
                for (Uri uri : tAttachUris) {
                    String tAttachId = requestUploadAttachment(uri);
                    // An empty id is skipped but still counted, so the loop goes on. Only an
                    // IOException or JSONException from an upload aborts the whole feedback.
                    if (!TextUtils.isEmpty(tAttachId)) {
                        tAttachIds.add(tAttachId);
                    }
                    tCount++;
                    // Uploads fill progress up to 40 using integer division; three files give 13,
                    // 26 and 40.
                    tManager.showNotification(1, tCount * 40 / tAttachUris.size());
                }
                // When the draft has no attachment Uris, tMessage stays null.
                tMessage = getAttachmentMessage(tAttachIds);
            } else {
                tManager.showNotification(1, 40);
            }

            Uri tBugReportUri = feedbackDraft.getBugreport();
            if (tBugReportUri != null) {
                String tLogAttachId = requestUploadAttachment(tBugReportUri);
                if (!TextUtils.isEmpty(tLogAttachId)) {
                    // The log file's id is stored in the options JSON under the LOG_FILE key and
                    // is also added to attachnew. options must be valid JSON text, or the
                    // JSONException aborts the feedback.
                    tOptions = new JSONObject(tOptions).put(String.valueOf(FeedbackOption.LOG_FILE), tLogAttachId).toString();
                    tAttachIds.add(tLogAttachId);
                }
            }
        } catch (JSONException | IOException e) {
            // Any failure during upload or options editing cancels the progress notification,
            // shows notification 2 and resets the receiver without posting. The feedback draft in
            // preferences is left as it is.
            e.printStackTrace();
            tManager.cancel(1);
            tManager.showNotification(2, 0);
            BbsReceiver.resetStatus();
            return;
        }

        // 90 marks the uploads as done before the blocking post; 100 is reached only in
        // onPostSuccess.
        tManager.showNotification(1, 90);
        Map<String, String> tPostParams = UriUtil.queryBuilder()
                .put("fid", feedbackDraft.getFid())
                .put("typeid", feedbackDraft.getTypeId())
                .put("subject", feedbackDraft.getSubject())
                .put("message", tMessage)
                .put("attachnew", tAttachIds.toString())
                .put("options", tOptions)
                .put("fromClient", Constants.FROM_CLIENT)
                .build();
        // The callback runs inside requestPost on this worker thread, before postNewFeedback
        // returns.
        requestPost(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_NEW_FEEDBACK)).toString(), tPostParams, new PostCallback() {
            @Override
            public void onPostSuccess() {
                tManager.showNotification(1, 100);
                tManager.cancel(1);
                tManager.showNotification(3, 0);
                // The saved draft is cleared only on success, so after a failure it stays in
                // preferences.
                PreferencesUtil.clearFeedbackDraft(SyncService.this);
                BbsReceiver.resetStatus();
            }

            @Override
            public void onPostFailed() {
                tManager.cancel(1);
                tManager.showNotification(2, 0);
                BbsReceiver.resetStatus();
            }
        });
    }

    /**
     * Called on BUGREPORT_COMPLETE. It restores the draft saved by prepareNewFeedback, attaches
     * the report Uri when present and posts the draft. With no stored draft there is nothing to
     * send, and the receiver status is reset.
     */
    private void sendPendingFeedback(Uri bugReport) {
        FeedbackDraft feedbackDraft = PreferencesUtil.restoreFeedbackDraft(this);
        if (feedbackDraft != null) {
            if (bugReport != null) {
                feedbackDraft.setBugreport(bugReport);
            }
            postNewFeedback(feedbackDraft);
        } else {
            BbsReceiver.resetStatus();
        }
    }

    /**
     * Overload for feedback: tid and the topic draft are both null, and the callback carries the
     * outcome.
     */
    private void requestPost(String url, Map<String, String> postParams, PostCallback callback) {
        requestPost(null, url, postParams, callback);
    }

    /**
     * Overload for replies: a non-null tid and no topic draft.
     */
    private void requestPost(String tid, String url, Map<String, String> postParams, PostCallback callback) {
        requestPost(tid, url, postParams, null, callback);
    }

    /**
     * Synchronous post shared by replies, topics and feedback. tid tells them apart: non-null
     * means a reply, null means a topic or feedback. The server's desc is toasted, and the
     * callback reports success only when the parsed result's isSuccess is true. A parse failure is
     * logged and reported to the callback as a failure.
     */
    private void requestPost(String tid, String url, Map<String, String> postParams, final TopicDraft topicDraft, PostCallback callback) {
        String response = HttpUtil.postAsString(this, url, postParams);
        if (response == null) {
            showToast(getResources().getString(R.string.post_fail, "HTTP ERROR"));
            if (callback != null) {
                callback.onPostFailed();
            }

            if (tid == null) { // post Topic - null != tid when post reply
                // With no response, the draft row found by its packed JSON in mUri is marked
                // failed. The packed string is taken before setFrom(2), and fid is copied from the
                // posted draft when one was given.
                QueryForDBTask tQueryForDBTask = new QueryForDBTask(this, mUri, null, ForumRecommendInfo.TOPIC_DRAFT + "=?",
                        new String[]{getPackTopicDraftString(mUri, topicDraft)}, null, new QueryForDBTask.OnSimpleQueryFinishListener() {
                    @Override
                    public void onQuerySuccess(Cursor cursor) {
                        ForumRecommendInfo tForumRecommendInfo = new ForumRecommendInfo(cursor);
                        cursor.close();
                        if (tForumRecommendInfo != null) {
                            TopicDraft tDraft = tForumRecommendInfo.getTopicDraft();
                            if (tDraft != null) {
                                // assume failed
                                try {
                                    String tInfoString = TopicDraft.packTopicDraft(tForumRecommendInfo.getTopicDraft());
                                    tDraft.setFrom(2);
                                    PreferencesUtil.saveTopicDraft(getApplicationContext(), tDraft);
                                    if (topicDraft != null) {
                                        tForumRecommendInfo.setFid(topicDraft.getFid());
                                    }
                                    updateForumStatus(tForumRecommendInfo, tInfoString, -2.0F);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                tQueryForDBTask.execute();
            }
        } else {
            try {
                PostTopicResult result = new Gson().fromJson(response, PostTopicResult.class);
                if (result != null) {
                    if (tid != null) {
                        // For a reply, the topic's posts are fetched again synchronously with
                        // lastposition 0, limit 10 and reverse 1, before the toast is shown.
                        requestTopicRefresh(tid, 0, 10, true);
                    } else if (result.getTid() != null && mUri != null) {
                        QueryForDBTask tQueryForDBTask = new QueryForDBTask(this, mUri, null, ForumRecommendInfo.TOPIC_DRAFT + "=?",
                                new String[]{getPackTopicDraftString(mUri, topicDraft)}, null, new QueryForDBTask.OnSimpleQueryFinishListener() {
                            @Override
                            public void onQuerySuccess(Cursor cursor) {
                                ForumRecommendInfo tForumRecommendInfo = null;
                                if (cursor != null) {
                                    tForumRecommendInfo = new ForumRecommendInfo(cursor);
                                    cursor.close();
                                }
                                if (tForumRecommendInfo != null && tForumRecommendInfo.getTopicDraft() != null) {
                                    try {
                                        String tInfoString = TopicDraft.packTopicDraft(tForumRecommendInfo.getTopicDraft());
                                        tForumRecommendInfo.setId(result.getTid());
                                        tForumRecommendInfo.setUrl(UriUtil.formatUriFromTid(result.getTid()).toString());
                                        // topic posted
                                        updateForumStatus(tForumRecommendInfo, tInfoString, -3.0F);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        tQueryForDBTask.execute();
                    }

                    // The pid broadcast, the toast and the callback happen for any parsed result,
                    // whether or not it reports success.
                    if (StringUtils.notEmpty(result.pid)) {
                        dealCallBack(result.pid);
                    }
                    showToast(result.getDesc());
                    if (callback != null && result.isSuccess()) {
                        callback.onPostSuccess();
                    } else if (callback != null) {
                        callback.onPostFailed();
                    }
                } else if (callback != null) {
                    callback.onPostFailed();
                }
            } catch (JsonSyntaxException e) {
                LogUtils.errorReport(TAG, url, postParams, null, response);
                if (callback != null) {
                    callback.onPostFailed();
                }
            }
        }
    }

    /**
     * Both overloads post to mHandler, because Toast must be shown from a looper thread while
     * these are called from the worker thread and from callbacks.
     */
    private void showToast(final int string) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SyncService.this, string, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showToast(final String string) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SyncService.this, string, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads one message-list URL and appends the parsed rows to the table of the first message's
     * type. A null body writes nothing. parseBaseMessage returns null for a body that is not an
     * array, and saveBaseMessage ignores null.
     */
    private void fetchBaseMessage(final String url, final Class<? extends BaseMessage> clz) {
        RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        BaseMessage[] baseMessages = parseBaseMessage(response, clz);
                        saveBaseMessage(baseMessages);
                    } catch (JsonParseException | IllegalStateException e) {
                        LogUtils.errorReport(TAG, url, null, null, response);
                    }
                }
            }
        }, null));
    }

    /**
     * Adds only the page parameter; fetchNotification also adds type. Both then go through the URL
     * form above.
     */
    private void fetchBaseMessage(String path, Class<? extends BaseMessage> clz, String page) {
        final Map<String, String> params = new HashMap<>();
        params.put("page", page);
        final String url = UriUtil.buildUri(path, params).toString();
        fetchBaseMessage(url, clz);
    }

    private void fetchNotification(String page, String type) {
        final Map<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("type", type);
        String path = ApiManager.getInstance().getPath(Path.KEY_NOTIFICATION_LIST);
        final String url = UriUtil.buildUri(path, params).toString();
        fetchBaseMessage(url, Notification.class);
    }

    /**
     * Loads the first page of a message list and replaces every row under uri. A body that is not
     * an array is reported along with the cookie. An array that yields no messages leaves the
     * table as it was.
     */
    private void refetchBaseMessage(final Uri uri, final String path, final Class<? extends BaseMessage> clz) {
        RequestQueue queue = ((BbsApplication) getApplicationContext()).getQueue();
        final String url = UriUtil.buildUri(path, null).toString();
        queue.add(new CookieRequest(url, mCookie, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    BaseMessage[] baseMessages = parseBaseMessage(response, clz);
                    if (baseMessages == null) {
                        LogUtils.errorReport(TAG, path, null, mCookie, response);
                    } else if (baseMessages.length > 0) {
                        deleteAfterSaveBaseMessage(baseMessages, uri);
                    }
                }
            }
        }, null));
    }

    private void deleteAfterSaveBaseMessage(BaseMessage[] baseMessages, Uri uri) {
        DeleteBeforeBulkInsertForDBTask tDeleteForDBTask = new DeleteBeforeBulkInsertForDBTask(this, uri, null, null, null);
        tDeleteForDBTask.execute(getBaseContentValue(baseMessages));
    }

    /**
     * The table comes from baseMessages[0].getDbUri, so all elements must belong to one table.
     * fetchBaseMessage ensures this by parsing every element as the same class.
     */
    private void saveBaseMessage(BaseMessage[] baseMessages) {
        if (baseMessages != null && baseMessages.length > 0) {
            BulkInsertForDBTask tBulkInsertForDBTask = new BulkInsertForDBTask(this, baseMessages[0].getDbUri(), null);
            tBulkInsertForDBTask.execute(getBaseContentValue(baseMessages));
        }
    }

    private ContentValues[] getBaseContentValue(BaseMessage[] baseMessages) {
        ContentValues[] contentValues = null;
        if (baseMessages != null && baseMessages.length > 0) {
            contentValues = new ContentValues[baseMessages.length];
            for (int i = 0; i < baseMessages.length; i++) {
                contentValues[i] = baseMessages[i].toContentValues();
            }
        }
        return contentValues;
    }

    /**
     * Parses a JSON array element by element as clz and skips the elements that fail. An array of
     * five with one bad entry gives four messages. Returns null only when GsonUtil finds no array.
     */
    private BaseMessage[] parseBaseMessage(String json, Class<? extends BaseMessage> clz) {
        JsonArray array = GsonUtil.getJsonArray(json);
        if (array == null) {
            return null;
        }
        Gson gson = new Gson();
        List<BaseMessage> baseMessages = new ArrayList<>();
        for (int i = 0; i < array.size(); ++i) {
            try {
                baseMessages.add(gson.fromJson(array.get(i), clz));
            } catch (JsonParseException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return baseMessages.toArray(new BaseMessage[baseMessages.size()]);
    }

    /**
     * Reads the conversation row by id, sends a mark request for it through
     * ChangeBaseMessageStatusTask and at once reloads the first page of conversations. The reload
     * does not wait for the mark request.
     */
    private void changePrivateConversationStatus(String id) {
        QueryForDBTask tQueryForDBTask = new QueryForDBTask(this, BbsProvider.sPCUri, null,
                "id=?",
                new String[]{id}, null, new QueryForDBTask.OnSimpleQueryFinishListener() {
            @Override
            public void onQuerySuccess(Cursor cursor) {
                // The row is selected by id alone: opening the conversation has already marked it
                // read locally, and the server is told here.
                int count = cursor.getCount();
                // Each row becomes a message object, so the task can read its id and table URI.
                ArrayList<BaseMessage> tList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (cursor.moveToPosition(i)) {
                        PrivateConversation privateConversation = new PrivateConversation(cursor);
                        tList.add(privateConversation);
                    }
                }
                cursor.close();
                ChangeBaseMessageStatusTask tChangeBaseMessageStatusTask = new ChangeBaseMessageStatusTask(SyncService.this, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_MARK_PM)), tList);
                tChangeBaseMessageStatusTask.execute();
                String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_PRIVATE_CONVERSATION_LIST)).toString();
                fetchBaseMessage(url, PrivateConversation.class);
            }
        });
        tQueryForDBTask.execute();
    }

    /**
     * Collects every public message with new=1, asks the server to mark each one read and reloads
     * the first page of public messages without waiting for the marks.
     */
    private void changePublicMessageStatus() {
        QueryForDBTask tQueryForDBTask = new QueryForDBTask(this, BbsProvider.sPMUri, null,
                "new=?", new String[]{String.valueOf(1)}, null, new QueryForDBTask.OnSimpleQueryFinishListener() {
            @Override
            public void onQuerySuccess(Cursor cursor) {
                int count = cursor.getCount();
                ArrayList<BaseMessage> tList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (cursor.moveToPosition(i)) {
                        PublicMessage publicMessage = new PublicMessage(cursor);
                        tList.add(publicMessage);
                    }
                }
                cursor.close();
                ChangeBaseMessageStatusTask tChangeBaseMessageStatusTask = new ChangeBaseMessageStatusTask(SyncService.this,
                        UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_MARK_GROUPPM)), tList);
                tChangeBaseMessageStatusTask.execute();
                String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_PUBLIC_MESSAGE_LIST)).toString();
                fetchBaseMessage(url, PublicMessage.class);
            }
        });
        tQueryForDBTask.execute();
    }

    /**
     * notice selects unread rows of types post, pcomment, at and reward; system selects unread
     * system and task rows. Any other type leaves where and whereArgs null, which selects every
     * notification row. Each selected row is sent to the mark endpoint, and no list is reloaded.
     */
    private void changeNotificationStatus(String type) {
        String where = null;
        String[] whereArgs = null;
        if ("notice".equals(type)) {
            where = "new=? and (type=? or type=? or type=? or type=?)";
            whereArgs = new String[]{String.valueOf(1),
                    "post", "pcomment",
                    "at", "reward"};
        } else if ("system".equals(type)) {
            where = "new=? and (type=? or type=?)";
            whereArgs = new String[]{String.valueOf(1),
                    "system", "task"};
        }

        QueryForDBTask tQueryForDBTask = new QueryForDBTask(this, BbsProvider.sNotifyUri, null,
                where, whereArgs, null, new QueryForDBTask.OnSimpleQueryFinishListener() {
            @Override
            public void onQuerySuccess(Cursor cursor) {
                int count = cursor.getCount();
                ArrayList<BaseMessage> tList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (cursor.moveToPosition(i)) {
                        Notification notification = new Notification(cursor);
                        tList.add(notification);
                    }
                }
                cursor.close();
                ChangeBaseMessageStatusTask tChangeBaseMessageStatusTask = new ChangeBaseMessageStatusTask(SyncService.this,
                        UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_MARK_NOTIFICATION)), tList);
                tChangeBaseMessageStatusTask.execute();
            }
        });
        tQueryForDBTask.execute();
    }

    /**
     * Runs only for a signed-in user. It asks the server for the check-in state and shows the
     * check-in notification when the server reports unchecked. On a network error, it falls back
     * to the stored check_in_time.
     */
    private void fetchCheckIn() {
        boolean isLogin = BbsAccountManager.getInstance(this).isLogin();
        if (isLogin) {
            RequestQueue mQueue = ((BbsApplication) getApplication()).getQueue();
            mQueue.add(new CookieRequest(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_CHECK_INFO)).toString(), mCookie,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Gson gson = new Gson();
                                CheckInfo checkInfo = gson.fromJson(response, CheckInfo.class);
                                if (checkInfo != null && !checkInfo.getChecked()) {
                                    showCheckInNotification();
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The default is one day ago, so without a stored time the check falls before
                    // today's midnight and the notification is shown. A time stored this morning
                    // is after midnight and suppresses it.
                    long dayBackward = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
                    Calendar midNightDate = Calendar.getInstance();
                    midNightDate.set(Calendar.HOUR_OF_DAY, 0);
                    midNightDate.set(Calendar.MINUTE, 0);
                    midNightDate.set(Calendar.SECOND, 0);
                    Calendar lastCheckInDate = Calendar.getInstance();
                    lastCheckInDate.setTimeInMillis(PreferencesUtil.getLong(SyncService.this, "check_in_time", dayBackward));
                    if (!lastCheckInDate.after(midNightDate)) {
                        showCheckInNotification();
                    }
                }
            }));
        }
    }

    /**
     * Posts notification 1, which opens CheckInActivity and removes itself when tapped
     * (FLAG_AUTO_CANCEL). FLAG_UPDATE_CURRENT keeps request code 0's PendingIntent and replaces
     * its extras with the current intent's.
     */
    private void showCheckInNotification() {
        Intent tResultIntent = new Intent(this, CheckInActivity.class);
        PendingIntent tResultPendingIntent = PendingIntent.getActivity(this, 0, tResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.Notification.Builder builder = new android.app.Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_app)
                .setContentTitle(getString(R.string.check_in_title))
                .setContentText(getString(R.string.check_in_content));
        builder.setContentIntent(tResultPendingIntent);
        android.app.Notification notification = builder.build();
        notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }

    /**
     * Marks messages read on the server and then locally. doInBackground only loads the account
     * cookie off the main thread. onPostExecute then queues one POST per message carrying its id,
     * and each successful BaseResponse sets new to 0 on the local row with that id.
     */
    private static class ChangeBaseMessageStatusTask extends AsyncTask<Object, Void, Void> {
        /**
         * A soft reference, so the task does not keep the service alive. Once it has been cleared,
         * no requests are sent.
         */
        private SoftReference<Context> mContext;
        private Uri mRequestUri;
        private ArrayList<BaseMessage> mList;
        private Map<String, String> mCookies;

        private ChangeBaseMessageStatusTask(Context context, Uri requestUrl, ArrayList<BaseMessage> list) {
            mContext = new SoftReference<>(context);
            mRequestUri = requestUrl;
            mList = list;
        }

        @Override
        protected Void doInBackground(Object... params) {
            if (mContext != null && mContext.get() != null) {
                mCookies = BbsAccountManager.getInstance(mContext.get()).getAccountCookie();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            sendChangeBaseMessageStatusRequest();
        }

        private void sendChangeBaseMessageStatusRequest() {
            if (mContext != null && mContext.get() != null) {
                RequestQueue tQueue = ((BbsApplication) mContext.get().getApplicationContext()).getQueue();
                for (BaseMessage baseMessage : mList) {
                    tQueue.add(new CookieRequest(Request.Method.POST, mRequestUri.toString(), UriUtil.queryBuilder()
                            .put("id", baseMessage.getId())
                            .build(), mCookies, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // An empty body, a non-success response or a Volley error leaves new
                            // at 1, so the message stays unread until a later mark succeeds.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    Gson gson = new Gson();
                                    BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                                    if (baseResponse.isSuccess()) {
                                        ContentValues value = new ContentValues();
                                        value.put("new", 0);
                                        UpdateForDBTask tUpdateForDBTask = new UpdateForDBTask(mContext.get(), baseMessage.getDbUri(),
                                                "id=?", new String[]{baseMessage.getId()}, null);
                                        tUpdateForDBTask.execute(value);
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }
                    }));
                }
            }
        }
    }
}
