/*
 * Static helpers that turn user actions into Android navigation, dialogs and network calls. The
 * central path is viewUrl: resolveUri first matches the URL against the forum's own routes (Q&A
 * detail, post, topic, forum, main page). If that fails, resolvePackage looks for an installed
 * activity that handles the URI and whose package is on the configured deep-link list, holding
 * some targets back until the user logs in. If both fail, the URL opens in the in-app web view or
 * through a plain view intent. startWithMainPage is the shared launcher; on request it puts
 * BbsActivity under the target when the application reports no BbsActivity. The other helpers
 * launch compose, image, download, share and profile screens, several behind the same
 * login-then-launch callback pattern. The report helpers post requests to the application's Volley
 * queue.
 */
package com.miui.miuibbs.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.DownloadService;
import com.miui.miuibbs.ForumViewActivity;
import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.BbsActivity;
import com.miui.miuibbs.activity.CommonWebViewActivity;
import com.miui.miuibbs.activity.ComposeActivity;
import com.miui.miuibbs.activity.GifImageViewActivity;
import com.miui.miuibbs.activity.ImageViewActivity;
import com.miui.miuibbs.activity.MiddlewareActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.BizResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.business.qanda.qandadetail.QAndADetailActivity;
import com.miui.miuibbs.constant.UriConstant;
import com.miui.miuibbs.myspace.CheckInActivity;
import com.miui.miuibbs.myspace.CheckInRecordActivity;
import com.miui.miuibbs.myspace.CreditsMarketActivity;
import com.miui.miuibbs.myspace.HisForumActivity;
import com.miui.miuibbs.myspace.HomePageActivity;
import com.miui.miuibbs.myspace.MissionInfoActivity;
import com.miui.miuibbs.myspace.MyForumActivity;
import com.miui.miuibbs.myspace.MyMissionActivity;
import com.miui.miuibbs.myspace.MyPrizeActivity;
import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.provider.ImageUrl;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.search.view.SearchActivity;
import com.miui.miuibbs.ui.ImagePickerActivity;
import com.miui.miuibbs.utility.AdManager;
import com.miui.miuibbs.utility.ConfigManager;
import com.miui.miuibbs.utility.ConfirmAccountTask;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.ShareEntry;
import com.miui.miuibbs.utility.ShareMoreEntry;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.ShareView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动作工具类
 */
public class ActionUtil {

    /**
     * Path of the message URI that startConversation builds under BuildConfig.AUTHORITY_MIUI and
     * hands to MySpaceActivity as intent data.
     */
    private static final String PATH_MYSPACE_MESSAGE = "app/mySpace/message";

    /**
     * Status values sent by reportAppAction: reportStartApp sends "2" and reportInstallApp sends
     * "1".
     */
    private static final String STATUS_START_APP = "2";
    private static final String STATUS_INSTALL_APP = "1";
    /**
     * When the URI's parsed mode equals this value, resolveUri opens the Q&A detail screen. It
     * checks this before any path test, so the URI need not point at the forum path.
     */
    private static final String MODE_ANSWER = "answer";

    /**
     * Page indexes passed as the "page" extra of MyForumActivity: viewMyForum sends 0 and
     * viewMyFavorite sends 3.
     */
    private static final int PAGE_MY_FORUM = 0;
    private static final int PAGE_MY_FAVORITE = 3;

    /**
     * resolvePackage compares the resolved activity's class name against these names. On a match
     * with an Activity context, the launch waits until the user is logged in. The double-brace
     * initializer builds an anonymous ArrayList subclass, and lookups are linear contains calls.
     */
    private static final List<String> NEED_LOGIN_ACTIVITIES = new ArrayList<String>() {{
        add(CheckInActivity.class.getName());
        add(CheckInRecordActivity.class.getName());
        add(CreditsMarketActivity.class.getName());
        add(HisForumActivity.class.getName());
        add(HomePageActivity.class.getName());
        add(MyForumActivity.class.getName());
        add(MyMissionActivity.class.getName());
        add(MyPrizeActivity.class.getName());
        add(MySpaceActivity.class.getName());
    }};

    /**
     * Opens ForumViewActivity with action "show_topic". The caller's bundle is merged after "tid"
     * is set, so a "tid" key in extra replaces the argument.
     */
    public static void viewTopic(Context context, String tid, Bundle extra) {
        Intent intent = new Intent(context, ForumViewActivity.class).setAction("show_topic")
                .putExtra("tid", tid);
        if (extra != null) {
            intent.putExtras(extra);
        }
        context.startActivity(intent);
    }

    /**
     * Same pattern as viewTopic with action "show_topic_list" and the forum id; a "fid" key in
     * extra overrides the argument.
     */
    public static void viewForum(Context context, String fid, Bundle extra) {
        Intent intent = new Intent(context, ForumViewActivity.class).setAction("show_topic_list")
                .putExtra("fid", fid);
        if (extra != null) {
            intent.putExtras(extra);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the Q&A detail screen with both ids. resolveUri calls it for answer-mode URIs even
     * when tid or fid parsed as null.
     */
    public static void viewQAndADetail(Context context, String tid, String fid, Bundle extra) {
        Intent intent = new Intent(context, QAndADetailActivity.class).setAction("show_detail")
                .putExtra("tid", tid).putExtra("fid", fid);
        if (extra != null) {
            intent.putExtras(extra);
        }
        context.startActivity(intent);
    }

    /**
     * Opens a single post; both pid and tid are sent, and keys in extra override them.
     */
    public static void viewPost(Context context, String tid, String pid, Bundle extra) {
        Intent intent = new Intent(context, ForumViewActivity.class).setAction("show_post")
                .putExtra("pid", pid).putExtra("tid", tid);
        if (extra != null) {
            intent.putExtras(extra);
        }
        context.startActivity(intent);
    }

    /**
     * Shortest form: flag 0, web-view fallback on, QR handling off and no extras, so viewUrl
     * builds its default bundle.
     */
    public static boolean viewUrl(Context context, String url) {
        return viewUrl(context, url, 0);
    }

    public static boolean viewUrl(Context context, String url, int flag) {
        return viewUrl(context, url, flag, true, null);
    }

    /**
     * This overload always falls back to the in-app web view; only the QR flag and launch flags
     * vary.
     */
    public static boolean viewUrl(Context context, String url, int flag, boolean isQRcode) {
        return viewUrl(context, url, flag, true, isQRcode, null);
    }

    public static boolean viewUrl(Context context, String url, int flag, boolean inBrowser, Bundle extra) {
        return viewUrl(context, url, flag, inBrowser, false, extra);
    }

    /**
     * Returns false only for a null URL, or when nothing matched and the context is already
     * CommonWebViewActivity. Every other path launches something and returns true.
     */
    public static boolean viewUrl(Context context, String url, int flag, boolean openInBrowser, boolean isQRcode, Bundle data) {
        boolean result = true;
        if (url == null) {
            result = false;
        } else {
            Uri uri = UriUtil.parseUrl(url);
            // Without caller data, the bundle carries the "show_ad_activity" marker with value
            // "NOT_SHOW_POP_ADV". A bundle supplied by the caller is used unchanged and gets no
            // such key.
            if (data == null) {
                data = new Bundle();
                data.putString("show_ad_activity", "NOT_SHOW_POP_ADV");
            }

            // The || chain short-circuits. A QR scan on the English channel, or an attachment URL,
            // skips resolveUri entirely. Otherwise resolveUri runs and launches on success. For
            // example, forum.php?tid=5 opens topic 5 and nothing below runs.
            if ((isQRcode && Util.isEnglishChannel())
                    || isAttachment(url) || !resolveUri(context, uri, flag, data)) {
                // The same skip conditions guard resolvePackage, so QR scans on the English
                // channel and attachments always reach the web fallback.
                if ((isQRcode && Util.isEnglishChannel())
                        || isAttachment(url) || !resolvePackage(context, uri, flag, data)) {
                    // Leaves the page to the web view the call came from instead of stacking a new
                    // one, and signals this by returning false.
                    if (context instanceof CommonWebViewActivity) {
                        result = false;
                    } else {
                        // The web view always starts with NEW_TASK. The main page is put beneath
                        // it only when the caller's own flag already contained NEW_TASK, for
                        // example when launched from outside an activity.
                        if (openInBrowser) {
                            Intent intent = new Intent(context, CommonWebViewActivity.class).setData(uri)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startWithMainPage(context, intent, (flag & Intent.FLAG_ACTIVITY_NEW_TASK) != 0, data);
                        } else {
                            // Hands the URI to the system's view handling. The caller's flag is
                            // not applied on this branch.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.putExtras(data);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only on the English channel and only for URLs with exactly this prefix. On other
     * channels attachments go through normal resolution.
     */
    private static boolean isAttachment(String url) {
        return url != null && Util.isEnglishChannel()
                && url.startsWith("http://forum.example/forum.php?mod=attachment");
    }

    /**
     * Branch order sets priority. For forum.php?tid=7&pid=9 the post branch wins; with tid=7
     * alone, the topic branch. Returns true whenever it launched something, so viewUrl stops
     * there.
     */
    private static boolean resolveUri(Context context, Uri uri, int flag, Bundle data) {
        boolean result = true;
        String url = uri.toString();
        String pid = UriUtil.parsePidFromUri(uri);
        String tid = UriUtil.parseTidFromUri(uri);
        String fid = UriUtil.parseFidFromUri(uri);
        String tMode = UriUtil.parseModeFromUri(uri);
        // Only the path of this constant ("/forum.php") is compared with the URI's path, so the
        // host of the incoming URI is not checked in the three id branches.
        String path = Uri.parse("http://forum.example/forum.php").getPath();
        boolean isForumPath = path.equals(uri.getPath());
        if (MODE_ANSWER.equals(tMode)) {
            viewQAndADetail(context, tid, fid, data);
        } else if (isForumPath && pid != null && tid != null) {
            viewPost(context, tid, pid, data);
        } else if (isForumPath && tid != null) {
            viewTopic(context, tid, data);
        } else if (isForumPath && fid != null) {
            // Main-page branch: the URL is accepted by UriConstant.MAIN_PAGE_URL.contains, or it
            // is a forum.php URL with no pid, tid or fid. Caller flags are applied as given, and
            // startWithMainPage is told not to add another main page.
            viewForum(context, fid, data);
        } else if (UriConstant.MAIN_PAGE_URL.contains(url)
                || (url.startsWith("http://forum.example/forum.php") && pid == null && tid == null && fid == null)) {
            Intent intent = new Intent(context, BbsActivity.class).setFlags(flag);
            if (data != null) {
                intent.putExtras(data);
            }
            startWithMainPage(context, intent, false, data);
        } else {
            // False here lets viewUrl go on to resolvePackage.
            result = false;
        }
        return result;
    }

    /**
     * Queries the activities that can handle ACTION_VIEW for the URI, keeps the first one that
     * passes the filters, launches it and stops. Returns true once a candidate is accepted, even
     * while login is still pending. If nothing passes, the caller moves to the web fallback.
     */
    private static boolean resolvePackage(Context context, Uri uri, int flag, Bundle data) {
        boolean result = false;
        String exclude = MiddlewareActivity.class.getName();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, uri),
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            String activityName = resolveInfo.activityInfo.name;
            // Starts empty, so if the app config or its URL config is absent, every candidate
            // fails the contains check and is skipped.
            List<String> tDeepLinkList = new ArrayList<>();
            if (ConfigManager.getInstance(context).getAppConfig() != null
                    && ConfigManager.getInstance(context).getAppConfig().getUrlConfig() != null) {
                tDeepLinkList = ConfigManager.getInstance(context).getAppConfig().getUrlConfig().getDeepLinkList();
            }
            // A candidate is rejected if it is the excluded SDK activity on the English channel,
            // if its package is not on the deep-link list, or if it is MiddlewareActivity itself.
            if ((activityName.equals("com.xiaomi.garratia.SDKActivity") && Util.isEnglishChannel())
                    || tDeepLinkList == null
                    || !tDeepLinkList.contains(packageName)
                    || exclude.equals(activityName)) {
                continue;
            }
            // uri is reassigned further down for the authority retry, so it is not effectively
            // final. The anonymous callback needs this final copy.
            final Uri finalUri = uri;

            // Only Activity contexts can show the login flow. Other contexts launch the target
            // directly without checking login.
            if (NEED_LOGIN_ACTIVITIES.contains(activityName)) {
                if (context instanceof Activity) {
                    Activity tActivity = (Activity) context;
                    if (BbsAccountManager.getInstance(context).isLogin()) {
                        setTarget(context, uri, flag, data, packageName, activityName);
                    } else {
                        // The target starts only in the success callback; if login fails or is
                        // cancelled, nothing is opened.
                        BbsAccountManager.getInstance(context).loginAccount(tActivity, new ConfirmAccountTask.SimpleMyInfoCallback(tActivity) {
                            @Override
                            public void onResponseSuccess() {
                                ActionUtil.setTarget(context, finalUri, flag, data, packageName, activityName);
                            }
                        });
                    }
                    // Reported as handled before the login outcome is known, so viewUrl does not
                    // also open the web view.
                    result = true;
                } else {
                    setTarget(context, uri, flag, data, packageName, activityName);
                    result = true;
                }
            } else {
                setTarget(context, uri, flag, data, packageName, activityName);
                result = true;
            }
            // Only the first acceptable handler is launched, in the order queryIntentActivities
            // returned them.
            break;
        }

        // If no handler matched under the first store authority, the query is retried once with
        // the alternate authority. That authority differs from the checked one, so the recursion
        // cannot repeat.
        if (!result && "app.mi.com".equals(uri.getAuthority())) {
            uri = uri.buildUpon().authority("app.xiaomi.com").build();
            result = resolvePackage(context, uri, flag, data);
        }

        return result;
    }

    /**
     * Builds an explicit ACTION_VIEW intent for the chosen component with the caller's flags.
     * NEW_TASK in those flags is what makes startWithMainPage put the main page underneath.
     */
    private static void setTarget(Context context, Uri uri, int flag, Bundle data, String packageName, String activityName) {
        boolean newTask = (flag & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .setComponent(new ComponentName(packageName, activityName))
                .setFlags(flag);
        if (data != null) {
            intent.putExtras(data);
        }

        // For any target package other than the one in this literal, the next pop-up ad is
        // switched off through AdManager before launching.
        if (!"com.miui.enbbs".equals(packageName)) {
            AdManager.getInstance(context).setShowPopAdvNextTime(false);
        }
        startWithMainPage(context, intent, newTask, data);
    }

    /**
     * With requireMainPage set, the target starts alone when the application reports an existing
     * BbsActivity. Otherwise BbsActivity (NEW_TASK, same extras) and the target start together
     * through startActivities, so the target sits on top of the main page. An application context
     * that is not BbsApplication counts as having no page.
     */
    private static void startWithMainPage(Context context, Intent intent, boolean requireMainPage, Bundle data) {
        if (requireMainPage) {
            boolean startHasPage = false;

            BbsApplication tContext = null;
            if (context.getApplicationContext() instanceof BbsApplication) {
                tContext = (BbsApplication) context.getApplicationContext();
            }
            if (tContext != null && tContext.isBbsActivityExist()) {
                startHasPage = true;
            }

            if (startHasPage) {
                context.startActivity(intent);
            } else {
                Intent mainPage = new Intent(context, BbsActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                if (data != null) {
                    mainPage.putExtras(data);
                }
                context.startActivities(new Intent[]{mainPage, intent});
            }
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The compose screen opens only when ensureAuthorization returns true; nothing starts
     * otherwise.
     */
    public static void composeTopic(Context context, String fid) {
        if (BbsAccountManager.getInstance(context).ensureAuthorization(0, R.string.new_topic)) {
            context.startActivity(new Intent(context, ComposeActivity.class)
                    .setAction("compose_topic")
                    .putExtra("fid", fid));
        }
    }

    public static void composeFeedback(Context context, String forumId) {
        composeFeedback(context, forumId, null);
    }

    /**
     * typeId may be null (the two-argument overload passes null). The HashMap goes into the intent
     * as a Serializable extra.
     */
    public static void composeFeedback(Context context, String forumId, String typeId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("feedback_forum", forumId);
        params.put("feedback_forum_typeid", typeId);
        if (BbsAccountManager.getInstance(context).ensureAuthorization(0, R.string.title_new_feedback)) {
            context.startActivity(new Intent(context, ComposeActivity.class)
                    .setAction("new_feedback")
                    .putExtra("compose_feedback_params", params));
        }
    }

    /**
     * The activity is taken from the fragment for the account check and the intent. The result
     * comes back to the fragment under requestCode.
     */
    public static void replyTopic(Fragment fragment, String mTid, int requestCode) {
        Activity activity = fragment.getActivity();
        if (BbsAccountManager.getInstance(activity).ensureAuthorization(0, R.string.title_reply_topic)) {
            fragment.startActivityForResult(new Intent(activity, ComposeActivity.class)
                            .setAction("reply_topic")
                            .putExtra("tid", mTid),
                    requestCode);
        }
    }

    /**
     * Like replyTopic, but also sends pid and author so the composer targets a single post.
     */
    public static void replyPost(Fragment fragment, String mTid, String mPid, String mAuthor, int requestCode) {
        Activity activity = fragment.getActivity();
        if (BbsAccountManager.getInstance(activity).ensureAuthorization(0, R.string.title_reply_topic)) {
            fragment.startActivityForResult(new Intent(activity, ComposeActivity.class)
                            .setAction("reply_post")
                            .putExtra("tid", mTid)
                            .putExtra("pid", mPid)
                            .putExtra("author", mAuthor),
                    requestCode);
        }
    }

    /**
     * position is passed unchecked as the initial index into images.
     */
    public static void viewImageList(Context context, ArrayList<ImageUrl> images, int position) {
        context.startActivity(new Intent(context, ImageViewActivity.class)
                .putParcelableArrayListExtra("image_list", images)
                .putExtra("image_position", position));
    }

    public static void viewImageList(Fragment fragment, ArrayList<ImageUrl> images, int position, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), ImageViewActivity.class)
                        .putParcelableArrayListExtra("image_list", images)
                        .putExtra("image_position", position),
                requestCode);
    }

    public static void viewGifImage(Context context, String url) {
        GifImageViewActivity.startActivity(context, url);
    }

    public static void pickImage(Fragment fragment) {
        pickImage(fragment, ImagePickerActivity.MAX_COUNT);
    }

    /**
     * The picker starts only when checkAndRequestPermission returns false, with request code 2. On
     * true nothing is launched here, and the caller must start the picker again later.
     */
    public static void pickImage(Fragment fragment, int maxImages) {
        boolean permissionRequested = PermissionUtil.checkAndRequestPermission(
                fragment.getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                2
        );
        if (!permissionRequested) {
            Intent intent = new Intent(fragment.getActivity(), ImagePickerActivity.class);
            intent.putExtra(ImagePickerActivity.EXTRA_MAX_COUNT, maxImages);
            fragment.startActivityForResult(intent, IntentExtra.REQUEST_PICK_IMAGE);
        }
    }

    /**
     * Activity version of the fragment method above: same permission check, same request code, and
     * the result is delivered to the activity.
     */
    public static void pickImage(Activity activity, int maxImages) {
        boolean permissionRequested = PermissionUtil.checkAndRequestPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                2
        );
        if (!permissionRequested) {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(ImagePickerActivity.EXTRA_MAX_COUNT, maxImages);
            activity.startActivityForResult(intent, IntentExtra.REQUEST_PICK_IMAGE);
        }
    }

    public static void startDownload(Context context, String url) {
        startDownload(context, url, null);
    }

    /**
     * The filename extra is added only when it is non-null and non-empty; otherwise only "url"
     * reaches DownloadService.
     */
    public static void startDownload(Context context, String url, String filename) {
        Intent intent = new Intent(context, DownloadService.class).putExtra("url", url);
        if (filename != null && filename.length() > 0) {
            intent.putExtra("filename", filename);
        }
        context.startService(intent);
    }

    public static void share(Context context, String url, String title, String imageUrl) {
        share(context, url, title, imageUrl, null);
    }

    /**
     * Falls back to a plain-text chooser when resolveEntry finds no targets. Otherwise it adds a
     * "more" entry at the end and shows the entries in a dialog. A tap runs the entry's onClick
     * and then closes the dialog.
     */
    public static void share(final Context context, final String url, final String title, final String imageUrl, final String shareDes) {
        List<ShareEntry> sharedList = ShareEntry.resolveEntry(context, url, title, imageUrl, shareDes);
        if (sharedList.size() == 0) {
            shareInPlainText(context, title, url);
        } else {
            sharedList.add(new ShareMoreEntry(
                    context.getString(R.string.share_more),
                    ContextCompat.getDrawable(context, R.drawable.share_more),
                    title, url));
            ShareView shareView = new ShareView(context);
            // The dialog is shown before the entries are added; the list fills in while the dialog
            // is already visible.
            final AlertDialog dialog = UiUtil.showCustomDialog(context, R.string.share_title, shareView);
            shareView.addAll(sharedList);
            shareView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ShareEntry entry = (ShareEntry) parent.getItemAtPosition(position);
                    entry.onClick(view.getContext());
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The share text is the format_share_topic string filled with title, then url. The chooser is
     * created with a null title.
     */
    public static void shareInPlainText(Context context, String title, String url) {
        String data = context.getString(R.string.format_share_topic, title, url);
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, data).setType("text/plain"), null));
    }

    /**
     * The toast appears before the clip is written.
     */
    public static void copyToClipboard(Context context, String url) {
        UiUtil.showToast(R.string.copy_over);
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        //noinspection deprecation
        cmb.setPrimaryClip(ClipData.newPlainText(null, url));
    }

    public static void viewSearch(Context context) {
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    public static void viewActivityNeedLogin(final Context context, final Class<?> cls) {
        viewActivityNeedLogin(context, false, cls);
    }

    /**
     * For Activity contexts, logs in first when needed and starts cls only on success. With
     * isNeedFinish, the caller finishes after the launch or after a failed login. Without it, a
     * failed login leaves the caller open and starts nothing. Non-Activity contexts skip the
     * check.
     */
    public static void viewActivityNeedLogin(final Context context, final boolean isNeedFinish, final Class<?> cls) {
        if (context instanceof Activity) {
            Activity tActivity = (Activity) context;
            if (BbsAccountManager.getInstance(context).isLogin()) {
                context.startActivity(new Intent(context, cls));
                if (isNeedFinish) {
                    ((Activity) context).finish();
                }
            } else {
                BbsAccountManager.getInstance(context).loginAccount(tActivity, new ConfirmAccountTask.SimpleMyInfoCallback(tActivity) {
                    @Override
                    public void onResponseSuccess() {
                        context.startActivity(new Intent(context, cls));
                        if (isNeedFinish) {
                            ((Activity) context).finish();
                        }
                    }

                    @Override
                    public void onLoginFailed(String desc) {
                        super.onLoginFailed(desc);
                        if (isNeedFinish) {
                            ((Activity) context).finish();
                        }
                    }
                });
            }
        } else {
            context.startActivity(new Intent(context, cls));
        }
    }

    /**
     * The check-in screen is in NEED_LOGIN_ACTIVITIES too, so this entry point applies the same
     * login gate as URL routing.
     */
    public static void viewCheckIn(Context context) {
        viewActivityNeedLogin(context, CheckInActivity.class);
    }

    /**
     * Opens the mission screen directly, with no login gate, even though MissionInfoActivity is
     * not in NEED_LOGIN_ACTIVITIES.
     */
    public static void viewMissionInfo(Context context, String missionId) {
        context.startActivity(new Intent(context, MissionInfoActivity.class)
                .putExtra("mission_id", missionId));
    }

    public static void viewHisForum(final Context context, final String uid) {
        viewHisForumActivity(context, 0, uid);
    }

    /**
     * Tries three ways in order: already logged in, start now; a system account is available,
     * loginSystemAccount; otherwise loginLocalAccount. In both login cases the screen opens only
     * in the success callback. Non-Activity contexts open it directly.
     */
    public static void viewHisForumActivity(final Context context, final int page, final String uid) {
        if (context instanceof Activity) {
            Activity tActivity = (Activity) context;
            if (BbsAccountManager.getInstance(context).isLogin()) {
                context.startActivity(new Intent(context, HisForumActivity.class)
                        .putExtra("page", page)
                        .putExtra("uid", uid));
            } else if (BbsAccountManager.getInstance(context).canLoginSystemAccount()) {
                BbsAccountManager.getInstance(context).loginSystemAccount(tActivity, new ConfirmAccountTask.SimpleMyInfoCallback(tActivity) {
                    @Override
                    public void onResponseSuccess() {
                        context.startActivity(new Intent(context, HisForumActivity.class)
                                .putExtra("page", page)
                                .putExtra("uid", uid));
                    }
                });
            } else {
                BbsAccountManager.getInstance(context).loginLocalAccount(tActivity, new ConfirmAccountTask.SimpleMyInfoCallback(tActivity) {
                    @Override
                    public void onResponseSuccess() {
                        context.startActivity(new Intent(context, HisForumActivity.class)
                                .putExtra("page", page)
                                .putExtra("uid", uid));
                    }
                });
            }
        } else {
            context.startActivity(new Intent(context, HisForumActivity.class)
                    .putExtra("page", page)
                    .putExtra("uid", uid));
        }
    }

    /**
     * Page 0 of MyForumActivity.
     */
    public static void viewMyForum(final Context context) {
        viewMyForumActivity(context, PAGE_MY_FORUM);
    }

    /**
     * Same screen as viewMyForum, opened on page 3.
     */
    public static void viewMyFavorite(final Context context) {
        viewMyForumActivity(context, PAGE_MY_FAVORITE);
    }

    /**
     * Same three-way login sequence as viewHisForumActivity, sending only the page index.
     */
    public static void viewMyForumActivity(final Context context, final int page) {
        if (context instanceof Activity) {
            Activity tActivity = (Activity) context;
            if (BbsAccountManager.getInstance(context).isLogin()) {
                context.startActivity(new Intent(context, MyForumActivity.class).putExtra("page", page));
            } else if (BbsAccountManager.getInstance(context).canLoginSystemAccount()) {
                BbsAccountManager.getInstance(context).loginSystemAccount(tActivity, new ConfirmAccountTask.SimpleMyInfoCallback(tActivity) {
                    @Override
                    public void onResponseSuccess() {
                        context.startActivity(new Intent(context, MyForumActivity.class).putExtra("page", page));
                    }
                });
            } else {
                BbsAccountManager.getInstance(context).loginLocalAccount(tActivity, new ConfirmAccountTask.SimpleMyInfoCallback(tActivity) {
                    @Override
                    public void onResponseSuccess() {
                        context.startActivity(new Intent(context, MyForumActivity.class).putExtra("page", page));
                    }
                });
            }
        } else {
            context.startActivity(new Intent(context, MyForumActivity.class).putExtra("page", page));
        }
    }

    /**
     * Same three-way login sequence again, for the user's home page identified by uid.
     */
    public static void viewHomePage(final Context context, final String uid) {
        if (context instanceof Activity) {
            Activity tActivity = (Activity) context;
            if (BbsAccountManager.getInstance(context).isLogin()) {
                context.startActivity(new Intent(context, HomePageActivity.class).putExtra("uid", uid));
            } else if (BbsAccountManager.getInstance(context).canLoginSystemAccount()) {
                BbsAccountManager.getInstance(context).loginSystemAccount(tActivity, new ConfirmAccountTask.SimpleMyInfoCallback(tActivity) {
                    @Override
                    public void onResponseSuccess() {
                        context.startActivity(new Intent(context, HomePageActivity.class).putExtra("uid", uid));
                    }
                });
            } else {
                BbsAccountManager.getInstance(context).loginLocalAccount(tActivity, new ConfirmAccountTask.SimpleMyInfoCallback(tActivity) {
                    @Override
                    public void onResponseSuccess() {
                        context.startActivity(new Intent(context, HomePageActivity.class).putExtra("uid", uid));
                    }
                });
            }
        } else {
            context.startActivity(new Intent(context, HomePageActivity.class).putExtra("uid", uid));
        }
    }

    /**
     * For a topic, rid and tid both carry the topic id and rtype is "thread".
     */
    public static void reportTopic(final Context context, String tid, final Map<String, String> cookie) {
        final Map<String, String> params = UriUtil.queryBuilder()
                .put("rtype", "thread")
                .put("rid", tid)
                .put("tid", tid).build();
        reportContent(context, cookie, params);
    }

    /**
     * For a post, rid is the post id while tid still names its topic.
     */
    public static void reportPost(final Context context, String pid, String tid, final Map<String, String> cookie) {
        final Map<String, String> params = UriUtil.queryBuilder()
                .put("rtype", "post")
                .put("rid", pid)
                .put("tid", tid).build();
        reportContent(context, cookie, params);
    }

    /**
     * Shows a list dialog of four localized reasons. A tap posts the REPORT request with the base
     * params plus "message" set to the chosen reason's text, then closes the dialog. No request is
     * sent until a reason is picked.
     */
    private static void reportContent(final Context context, final Map<String, String> cookie, final Map<String, String> params) {
        final Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Success toasts a confirmation. A parsed failure toasts the server's desc, or
                    // an empty string when the body parsed to null. Malformed JSON shows no toast
                    // and only goes to LogUtils.errorReport.
                    BizResult bizResult = new Gson().fromJson(response, BizResult.class);
                    if (bizResult != null && bizResult.isSuccess()) {
                        UiUtil.showToast(R.string.report_post_success);
                    } else {
                        UiUtil.showToast(context.getString(R.string.report_post_failed,
                                bizResult != null ? bizResult.getDesc() : ""));
                    }
                } catch (JsonSyntaxException e) {
                    LogUtils.errorReport("ActionUtil", null, params, cookie, response);
                }
            }
        };
        ListView list = new ListView(context);
        final AlertDialog alertDialog = UiUtil.showCustomDialog(context, list);
        final ArrayList<String> tReportList = new ArrayList<String>() {{
            add(context.getString(R.string.spam));
            add(context.getString(R.string.ad_fraud));
            add(context.getString(R.string.obscenity));
            add(context.getString(R.string.other_reasons));
        }};
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<>(context, R.layout.list_item_report_and_delete, tReportList);
        list.setAdapter(mArrayAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Assumes the application context is BbsApplication; any other type would throw
                // ClassCastException on click.
                RequestQueue queue = ((BbsApplication) context.getApplicationContext()).getQueue();
                String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.REPORT)).toString();
                // Each tap builds its request map from the shared base params, so the reason is
                // added per click.
                Map<String, String> reqParams = new UriUtil.QueryBuilder(params).put("message", tReportList.get(position)).build();
                // No error listener is given, so network failures produce no feedback here.
                queue.add(new CookieRequest(Request.Method.POST, url, reqParams, cookie, responseListener, null));
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Only a CommonWebViewActivity can supply the cookie; from any other context the call does
     * nothing.
     */
    public static void reportInstallApp(Context context, String jsonParams) {
        if (context instanceof CommonWebViewActivity) {
            reportAppAction(context, STATUS_INSTALL_APP, jsonParams, ((CommonWebViewActivity) context).getCookie());
        }
    }

    public static void reportStartApp(Context context, String jsonParams) {
        if (context instanceof CommonWebViewActivity) {
            reportAppAction(context, STATUS_START_APP, jsonParams, ((CommonWebViewActivity) context).getCookie());
        }
    }

    /**
     * Fire-and-forget: skipped entirely when cookie is null, and posted with no response or error
     * listener.
     */
    public static void reportAppAction(Context context, String status, String jsonParams, Map<String, String> cookie) {
        if (cookie != null) {
            Map<String, String> params = UriUtil.queryBuilder()
                    .put("status", status)
                    .put("jsonParams", jsonParams).build();
            RequestQueue queue = ((BbsApplication) context.getApplicationContext()).getQueue();
            queue.add(new CookieRequest(Request.Method.POST, UriUtil.buildUri(ApiManager.getInstance().getPath(Path.RECORD_APP_ACTION)).toString(),
                    params, cookie, null, null));
        }
    }

    public static void startConversation(Context context, String toUsername, String toUid) {
        Intent intent = new Intent(context, MySpaceActivity.class);
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("http");
        builder.authority(BuildConfig.AUTHORITY_MIUI);
        builder.path(PATH_MYSPACE_MESSAGE);

        intent.setData(builder.build())
                .putExtra("toUid", toUid)
                .putExtra("toUsername", toUsername);

        context.startActivity(intent);
    }

    /**
     * Sends an explicit broadcast limited to the target package set on the intent. Receivers must
     * hold the permission named in sendBroadcast. matchComponent joins the package literal and the
     * given component with "/".
     */
    public static void sendBroadcastToFavorite(Context context, String component,
                                               String url, String data,
                                               @NonNull String topicTitle, String imageUrl) {
        Intent tFavIntent = new Intent("com.miui.personalassistant.action.FAVORITE");
        Bundle tFavBundle =  new Bundle();

        tFavBundle.putString("matchComponent", "com.miui.enbbs" + "/" + component);
        tFavBundle.putString("targetUrl", url);
        tFavBundle.putString("targetData", data);
        tFavBundle.putString("targetTitle", topicTitle);
        tFavBundle.putString("targetImage", imageUrl);
        tFavIntent.putExtras(tFavBundle);
        tFavIntent.setPackage("com.miui.personalassistant");
        context.sendBroadcast(tFavIntent, "com.miui.personalassistant.permission.FAVORITE");
    }
}
