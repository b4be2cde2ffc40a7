/*
 * Tracks the user's privacy consent for the English channel in the info SharedPreferences and
 * keeps it in step with the server. On other channels the setters and requests do nothing,
 * needPrivateProtection returns false and showFeedBackDialog passes straight through. Three
 * boolean keys are kept: privacy_protection_server holds the last answer from the check request,
 * privacy_protection_local holds the consent the app acts on, and privacy_protection_feedback
 * records that the feedback notice was accepted. sendPrivacyAgreeRequest posts consent and, on
 * success, calls sendPrivateCheckRequest, which stores the server's answer; updatePrivateLocal
 * copies that stored answer into the local key.
 */
package com.miui.miuibbs.business.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.BizResult;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;

import java.util.HashMap;
import java.util.Map;

public class PrivateManager {

    /**
     * True only on the English channel while local consent is unset or false, so a fresh install
     * starts out needing protection.
     */
    public static boolean needPrivateProtection() {
        SharedPreferences preference =
                PreferencesUtil.getInfoPreferences(BbsApplication.getContext());
        return (Util.isEnglishChannel() &&
                !preference.getBoolean("privacy_protection_local",
                        false));
    }

    /**
     * Records local consent directly, without waiting for the server; commit writes synchronously,
     * so the value is stored before this returns.
     */
    public static void setPrivateProtectionLocal() {
        if (Util.isEnglishChannel()) {
            PreferencesUtil.getInfoPreferences(BbsApplication.getContext()).edit()
                    .putBoolean("privacy_protection_local", true)
                    .commit();
        }
    }

    public static void setPrivateProtectionServer(boolean agree) {
        if (Util.isEnglishChannel()) {
            PreferencesUtil.getInfoPreferences(BbsApplication.getContext()).edit()
                    .putBoolean("privacy_protection_server", agree)
                    .commit();
        }
    }

    /**
     * Overwrites local consent with the stored server value, which reads as false if no check has
     * succeeded yet. Calling this before a check answer arrives can therefore clear local consent.
     */
    public static void updatePrivateLocal() {
        if (Util.isEnglishChannel()) {
            SharedPreferences tPreference =
                    PreferencesUtil.getInfoPreferences(BbsApplication.getContext());
            boolean privateStatusServer = tPreference.getBoolean(
                    "privacy_protection_server", false);
            tPreference.edit().putBoolean(
                    "privacy_protection_local", privateStatusServer)
                    .commit();
        }
    }

    /**
     * Asynchronous GET. Only a successful BizResult updates the stored server state: desc "1" is
     * stored as agreed, any other desc as false. A null or unsuccessful result leaves the stored
     * value unchanged.
     */
    public static void sendPrivateCheckRequest() {
        if (Util.isEnglishChannel()) {
            RequestQueue tQueue = ((BbsApplication) BbsApplication.getContext()).getQueue();
            CookieRequest tRequest = new CookieRequest(Request.Method.GET,
                    UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_PRIVATE_CHECK))
                            .toString(), null,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            BizResult tResult = new Gson().fromJson(response,
                                    BizResult.class);
                            if (tResult != null && tResult.isSuccess()) {
                                setPrivateProtectionServer("1".equals(tResult.getDesc()));
                            }
                        }
                    }, null);
            tQueue.add(tRequest);
        }
    }

    /**
     * Posts type=on. This response does not store consent itself; the follow-up check request
     * does.
     */
    public static void sendPrivacyAgreeRequest() {
        if (Util.isEnglishChannel()) {
            RequestQueue tQueue = ((BbsApplication) BbsApplication.getContext()).getQueue();
            Map<String, String> tParams = new HashMap<String, String>();
            tParams.put("type", "on");
            CookieRequest tRequest = new CookieRequest(Request.Method.POST,
                    UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_PRIVATE_AGREE))
                            .toString(),
                    tParams, null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            BizResult tResult = new Gson().fromJson(response,
                                    BizResult.class);
                            if (tResult != null && tResult.isSuccess()) {
                                sendPrivateCheckRequest();
                            }
                        }
                    }, null);
            tQueue.add(tRequest);
        }
    }

    /**
     * Calls onSendFeedback at once outside the English channel or when the notice was accepted
     * before. Otherwise it shows a dialog. The positive button saves acceptance before sending, so
     * later calls skip the dialog, while cancel only dismisses it and nothing is sent.
     */
    public static void showFeedBackDialog(Context context,
            final OnSendFeedbackListener onSendFeedbackListener) {
        if (!Util.isEnglishChannel()) {
            onSendFeedbackListener.onSendFeedback();
        } else {
            boolean isNotShowDialog = PreferencesUtil.getInfoPreferences(BbsApplication.getContext())
                    .getBoolean("privacy_protection_feedback", false);
            if (isNotShowDialog) {
                onSendFeedbackListener.onSendFeedback();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.feedback_privacy_agreement_dialog_title)
                        .setMessage(R.string.feedback_privacy_agreement_message)
                        .setPositiveButton(R.string.cta_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        setPrivateProtectionFeedback();
                                        onSendFeedbackListener.onSendFeedback();
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.delete_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .create();
                alertDialog.show();
            }
        }
    }

    /**
     * In this class it is called only from the dialog's positive button, and nothing here sets the
     * flag back to false.
     */
    public static void setPrivateProtectionFeedback() {
        if (Util.isEnglishChannel()) {
            PreferencesUtil.getInfoPreferences(BbsApplication.getContext()).edit()
                    .putBoolean("privacy_protection_feedback", true)
                    .commit();
        }
    }

    /**
     * Run when feedback may go ahead, either at once or after the user accepts the dialog.
     */
    public static interface OnSendFeedbackListener {

        void onSendFeedback();
    }
}
