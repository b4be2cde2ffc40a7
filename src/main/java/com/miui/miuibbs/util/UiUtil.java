/*
 * Static helpers for screens: changing child visibility, cached view lookup, toasts, checking form
 * fields, Glide image loading, fetching avatars through the application's Volley queue, building
 * dialogs, tearing down a WebView, styling the status bar, and a back-to-top hint shown until it
 * has been seen. Toasts that take no Activity are posted to the main looper with the application
 * context, so callers may run on any thread. Avatar loading reads UserCache first and queries the
 * server only when the cache has no usable entry, then stores the reply in that cache for later
 * calls. The hint animation and the scroll callback share one preference key: the animation sets
 * the key when it ends, and the callback stops showing the hint once the key is set.
 */
package com.miui.miuibbs.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.User;
import com.miui.miuibbs.provider.utility.UserCache;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.CircleTransform;
import com.miui.miuibbs.widget.ScrollableWebView.OnScrollChangedCallback;
import com.miui.miuibbs.widget.Spinner;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class UiUtil {

    public static void showChildView(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        // Only direct children change; grandchildren keep whatever visibility they already had.
        for (int i = 0; i < childCount; i++) {
            viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    public static void hideChildView(ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            viewGroup.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Caches lookups in a SparseArray kept as the view's tag, so later calls for the same id on
     * the same view skip findViewById. The first call puts the cache into an empty tag. If the tag
     * holds another kind of object, the cast fails and null is returned while the tag stays as it
     * was.
     */
    public static <T extends View> T findById(View view, int id) {
        T result = null;
        try {
            @SuppressWarnings("unchecked")
            SparseArray<T> holder = (SparseArray<T>) view.getTag();
            if (holder == null) {
                holder = new SparseArray<>();
                view.setTag(holder);
            }
            result = holder.get(id);
            if (result == null) {
                result = (T) view.findViewById(id);
                // A null result is stored as well, but holder.get cannot tell a stored null from a
                // missing key, so an id that is not found is searched again on every call.
                holder.put(id, result);
            }
        } catch (ClassCastException e) {
            // the tag holds something other than a view cache
        }
        return result;
    }

    /**
     * Same lookup, with the result type inferred from the caller's assignment target.
     */
    public static <T extends View> T findViewById(View view, int id) {
        return findById(view, id);
    }

    public static TextView findTextViewById(View view, int id) {
        return findById(view, id);
    }

    public static ImageView findImageViewById(View view, int id) {
        return findById(view, id);
    }

    /**
     * The Activity overloads do nothing for a null activity, and they call Toast directly on the
     * calling thread instead of posting to the main looper.
     */
    public static void showToast(Activity activity, int message) {
        if (activity != null) {
            showToast(activity, activity.getString(message));
        }
    }

    public static void showToast(Activity activity, String message) {
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For any context, from any thread, like showToast(String).
     */
    public static void showToast(Context context, int message) {
        // Only the strings of context are used; the toast itself is shown with the application
        // context by the String overload.
        showToast(context.getString(message));
    }

    public static void showToast(int message) {
        showToast(BbsApplication.getContext().getString(message));
    }

    public static void showToast(String message) {
        Context tApplicationContext = BbsApplication.getContext();
        // Posting to the main looper lets worker threads show toasts. Even when called on the main
        // thread, the toast appears only after the current main-thread work returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(tApplicationContext, message, Toast.LENGTH_SHORT).show();
                }
            });
    }

    public static boolean ensureTextField(TextView tv, int fieldLabel) {
        // Passing -1 for both min and max turns off the length checks, leaving only the empty
        // check.
        return ensureTextField(tv, fieldLabel, -1, -1);
    }

    public static boolean ensureTextField(TextView tv, int fieldLabel, int min, int max) {
        boolean enough = false;
        if (tv != null) {
            Context context = tv.getContext();
            String label = context.getString(fieldLabel);
            // Emptiness is tested on the raw text, but lengths are measured after trimming. Input
            // of three spaces with min 1 passes this test, then counts as length 0 and gets the
            // min error.
            if (TextUtils.isEmpty(tv.getText())) {
                showToast(context.getString(R.string.warning_field_empty, label));
            } else {
                Resources tResources = context.getResources();
                int len = tv.getText().toString().trim().length();
                if (min != -1 && len < min) {
                    // The plural form is chosen by the limit, and the format receives the label
                    // first and the limit second as a string. For example, min 5 with 3 trimmed
                    // characters shows the min error with 5.
                    String tQuantityString = tResources.getQuantityString(R.plurals.remark_min_error, min);
                    String tFormatterString = String.format(tQuantityString, label, String.valueOf(min));
                    showToast(tFormatterString);
                } else if (max != -1 && len > max) {
                    String tQuantityString = tResources.getQuantityString(R.plurals.remark_max_error, max);
                    String tFormatterString = String.format(tQuantityString, label, String.valueOf(max));
                    showToast(tFormatterString);
                } else {
                    enough = true;
                }
            }
        }
        return enough;
    }

    public static boolean ensureSpinner(Context context, Spinner spinner, int selection,
            int fieldLabel) {
        // When spinner is null, the selection passed in is tested as it is.
        selection = getSpinnerSelection(spinner, selection);
        boolean ok = true;
        // Position 0 fails along with -1, so picking the first entry counts as making no choice.
        if (selection == 0 || selection == -1) {
            ok = false;
            showToast(context.getString(R.string.please_make_choice, context.getString(fieldLabel)));
        }
        return ok;
    }

    public static int getSpinnerSelection(Spinner spinner, int selection) {
        if (spinner != null) {
            selection = spinner.getSelectedItemPosition();
        }
        return selection;
    }

    public static void fullScroll(ListView listView, int direction) {
        // Directions other than FOCUS_UP and FOCUS_DOWN are ignored.
        if (direction == View.FOCUS_UP) {
            listView.setSelection(0);
        } else if (direction == View.FOCUS_DOWN) {
            listView.setSelection(listView.getCount() - 1);
        }
    }

    public static void pauseImageLoad(Context context) {
        // Glide.with on the application context gives the app-wide request manager, so the pause
        // is not tied to one activity's lifecycle. The isPaused checks let pause and resume be
        // called repeatedly with no further effect.
        RequestManager glideRequest = Glide.with(context.getApplicationContext());
        if (!glideRequest.isPaused()) {
            glideRequest.pauseRequests();
        }
    }

    public static void resumeImageLoad(Context context) {
        RequestManager glideRequest = Glide.with(context.getApplicationContext());
        if (glideRequest.isPaused()) {
            glideRequest.resumeRequests();
        }
    }

    public static void loadUserAvater(final ImageView imageView, final String uid) {
        loadUserAvater(imageView, uid, false);
    }

    /**
     * Sets the placeholder at once, then loads a circle-cropped avatar. The image comes from the
     * cached User, or from the avatar API when there is no cached entry, the entry has no
     * avatar_middle, or forceUpdate is set. Nothing is done unless the view's activity is still
     * available, and a null uid leaves only the placeholder showing.
     */
    public static void loadUserAvater(final ImageView imageView, final String uid, boolean forceUpdate) {
        final WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imageView);
        final ImageView target = imageViewWeakReference.get();
        if (target != null) {
            Context context = target.getContext();
            final Activity activity = CompatUtils.getActivity(target);
            if (Util.isActivityAvailable(activity)) {
                final BbsApplication application = ((BbsApplication) context.getApplicationContext());
                target.setImageResource(R.drawable.avatar_placeholder);
                if (uid != null) {
                    User user = UserCache.getInstance().get(uid);
                    final RequestManager manager = Glide.with(context);
                    final CircleTransform circleTransform = new CircleTransform(context);
                    if (user == null || null == user.avatar_middle || forceUpdate) {
                        String url = UriUtil.buildUri(
                                ApiManager.getInstance().getPath(Path.KEY_USER_AVATAR),
                                UriUtil.queryBuilder()
                                        .put("uid", uid).build()).toString();
                        Response.Listener<JSONObject> tUserListener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                if (null != jsonObject) {
                                    try {
                                        // A new User is built from the uid and the reply's
                                        // "avatar" string and cached, so the next call for this
                                        // uid skips the request unless forceUpdate is set.
                                        User user = new User(uid,
                                                jsonObject.getString("avatar"));
                                        UserCache.getInstance().put(uid, user);
                                        // The avatar_image_id tag protects recycled views. If a
                                        // list row was bound to another uid before the reply
                                        // arrived, the tag no longer matches and the image is
                                        // skipped. A view with no tag always takes the image.
                                        if (target.getTag(R.id.avatar_image_id) == null
                                                || target.getTag(R.id.avatar_image_id).equals(user.uid)) {
                                            manager.load(user.avatar_middle)
                                                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                                    .transform(circleTransform)
                                                    .crossFade()
                                                    .placeholder(R.drawable.avatar_placeholder)
                                                    .into(target);
                                        }
                                    } catch (JSONException e) {
                                        // A reply without an "avatar" field ends here: the cache
                                        // is left unchanged and the placeholder stays.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        // The request is added to the application-wide Volley queue with a null
                        // error listener, so a failed request also leaves the placeholder showing.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                                new SoftReference<Response.Listener<JSONObject>>(tUserListener).get(), null);
                        application.getQueue().add(jsonObjectRequest);
                    } else {
                        // The same tag check applies on a cache hit, although here the load starts
                        // synchronously.
                        if (target.getTag(R.id.avatar_image_id) == null
                                || target.getTag(R.id.avatar_image_id).equals(user.uid)) {
                            manager.load(user.avatar_middle)
                                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                    .transform(circleTransform)
                                    .crossFade()
                                    .placeholder(R.drawable.avatar_placeholder)
                                    .into(target);
                        }
                    }
                }
            }
        }
    }

    public static void cancelImageLoad(ImageView view) {
        // Cancels any pending Glide load into the view and releases what Glide set there, so a
        // recycled view does not later receive an earlier image.
        Glide.clear(view);
    }

    @NonNull
    public static AlertDialog showMessageDialog(Context context, int titleId, int messageId,
            OnClickListener onClickListener) {
        // Each overload resolves its strings and passes them down; the default positive text is
        // the platform's OK.
        return showMessageDialog(context, context.getString(titleId),
                context.getString(messageId), onClickListener);
    }

    @NonNull
    public static AlertDialog showMessageDialog(Context context, String title, String message,
            OnClickListener onClickListener) {
        return showMessageDialog(context, title, message, android.R.string.ok, onClickListener);
    }

    @NonNull public static AlertDialog showMessageDialog(Context context, String title,
            String message,
            int positiveButtonTextId, OnClickListener onClickListener) {
        // The built-in cancel button only dismisses. Every builder here shows the dialog before
        // returning it, so callers do not call show() themselves.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonTextId, onClickListener)
                .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
        return alertDialog;
    }

    @NonNull
    public static AlertDialog showMessageDialog(Context context, String title, String message,
            int positiveButtonTextId, OnClickListener onPositive, int negativeButtonTextId,
            OnClickListener onNegative) {
        // Unlike the overload above, the negative button takes the caller's text and listener
        // instead of a built-in one that dismisses.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveButtonTextId, onPositive)
                .setNegativeButton(negativeButtonTextId, onNegative)
                .create();
        alertDialog.show();
        return alertDialog;
    }

    @NonNull
    public static AlertDialog showEditTextDialog(Context context, int titleId, String text,
            OnClickListener onClickListener) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View mDialogView = layoutInflater.inflate(R.layout.dialog_edittext, null);
        // The EditText is not passed to the positive listener; it stays in the inflated view under
        // android.R.id.input. Initial text places the cursor at its end.
        final EditText editText = (EditText) mDialogView.findViewById(android.R.id.input);
        if (text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(mDialogView)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
        return alertDialog;
    }

    public static AlertDialog showCustomDialog(Context context, View customView) {
        return showCustomDialog(context, 0, customView);
    }

    @NonNull
    static AlertDialog showCustomDialog(Context context, int titleId, View customView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A title id of 0 means no title, which is how the one-argument overload gets an untitled
        // dialog.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        AlertDialog dialog = builder.setView(customView).create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showUpdateDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.title_dialog_update)
                .setMessage(R.string.message_dialog_update)
                .setPositiveButton(R.string.positive_dialog_update,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The update agent's arrange() runs before the dialog is
                                // dismissed.
                                XiaomiUpdateAgent.arrange();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.negative_dialog_update,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create();
        alertDialog.show();
        return alertDialog;
    }

    public static void terminateWebView(WebView webView) {
        if (webView != null) {
            ViewParent tViewParent = webView.getParent();
            // Teardown runs only when the WebView is attached to a ViewGroup; a detached WebView
            // is left untouched.
            if (tViewParent != null && tViewParent instanceof ViewGroup) {
                // Loading about:blank stops the current page before its history is cleared.
                // clearCache(false) drops only the in-memory cache and keeps files on disk.
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(false);
                ((ViewGroup) tViewParent).removeView(webView);
                // destroy() comes after removeView because the platform expects a WebView to leave
                // the view hierarchy before it is destroyed.
                webView.destroy();
            }
        }
    }

    /**
     * context must be an Activity; color is a colour resource id. From Lollipop the window paints
     * the status bar itself. On KitKat a view of status-bar height is added to the content view,
     * one more on each call. Below KitKat nothing happens.
     */
    public static void setStatusBarBackground(Context context, int color) {

        Activity mainActivity = (Activity) context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0 及以上，直接设置 window 属性
            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mainActivity.getWindow().setStatusBarColor(mainActivity.getResources().getColor(color));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 4.4 到 5.0 版本
            // 添加 view 到 content view
            ViewGroup contentView = (ViewGroup) mainActivity.findViewById(android.R.id.content);
            final View statusBarView = new View(mainActivity);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(mainActivity));
            statusBarView.setBackgroundColor(mainActivity.getResources().getColor(color));
            // Added as the last child of the content view, the bar draws above earlier children,
            // at full width and status-bar height.
            contentView.addView(statusBarView, lp);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Reads the platform's status_bar_height dimension by name. If that resource is absent the
        // result is 0, which gives a zero-height bar on the KitKat path above.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static Animation getBackTopHintAnimation(final Context context, final View hint, final String prefKey) {
        Animation animation = AnimationUtils.loadAnimation(
                context.getApplicationContext(), R.anim.toast_fade_out);
        // The fade starts 1000 ms after the animation begins.
        animation.setStartOffset(1000);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hint.setVisibility(View.GONE);
                // Setting the key only when the fade has finished is what stops the scroll
                // callback below from showing the hint again.
                PreferencesUtil.putBoolean(context, prefKey, true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return animation;
    }

    public static OnScrollChangedCallback getBackTopWebViewCallback(final Context context,
                                                                    final View hint, final Animation animation, final String prefKey) {
        OnScrollChangedCallback callback = new OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                boolean hasShown = PreferencesUtil.getBoolean(context, prefKey, false);
                if (hasShown) {
                    return;
                }
                // t is the new vertical offset and oldt the old one, so t < oldt means scrolling
                // toward the top. Each such event calls startAnimation again while the key is
                // still false.
                if (t < oldt) {
                    hint.setVisibility(View.VISIBLE);
                    hint.startAnimation(animation);
                }
            }
        };
        return callback;
    }

    /**
     * 设置 miui 状态栏的字体是否转黑
     *
     * @param dark 是否文字颜色转黑
     * @return 是否操作成功
     */
    public static boolean setMiuiStatusBarLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                // A platform without this class or field throws here, and the catch returns false
                // before any window flag is touched.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is ignored.
                int darkModeFlag = field.getInt(layoutParams);
                // In the calls below the second argument acts as the mask: the flag as value sets
                // dark text, and 0 as value clears it.
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From Marshmallow the standard light-status-bar flag is also applied. The
                        // window first draws the system bar background and drops translucency,
                        // because that flag needs both.
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        // setSystemUiVisibility replaces the decor view's other visibility flags
                        // rather than adding to them.
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    //状态栏亮色且黑色字体
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    //清除黑色字体
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                // Reached only after the reflective call returns. An exception thrown inside
                // setExtraFlags is also caught, so the method returns false.
                result = true;
            } catch (Exception e) {
                // not a MIUI window; report failure
            }
        }
        return result;
    }
}
