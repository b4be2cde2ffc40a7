/*
 * A link span that starts a file download only for a signed-in user. When nobody is logged in and
 * the clicked view's context is an Activity, the click starts a login instead. It uses the system
 * account when BbsAccountManager says that is possible and a local account otherwise. The success
 * callbacks are empty, so another click is needed to download. Otherwise it checks the storage
 * write permission and, when the check returns false, asks for confirmation before passing the URL
 * and file name to ActionUtil.startDownload.
 */
package com.miui.miuibbs.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.style.URLSpan;
import android.view.View;

import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.R;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.CompatUtils;
import com.miui.miuibbs.util.PermissionUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ConfirmAccountTask;

public class DownloadableSpan extends URLSpan {

    private String mFileName;

    public DownloadableSpan(String url, String fileName) {
        super(url);
        this.mFileName = fileName;
    }

    @Override
    public void onClick(View widget) {
        // A logged-out user whose context is not an Activity falls through to the download branch,
        // because the login calls need an Activity.
        if (!BbsAccountManager.getInstance(widget.getContext()).isLogin()
                && widget.getContext() instanceof Activity) {
            if (BbsAccountManager.getInstance(widget.getContext()).canLoginSystemAccount()) {
                BbsAccountManager.getInstance(widget.getContext()).loginSystemAccount(
                        (Activity) widget.getContext(),
                        new ConfirmAccountTask.SimpleMyInfoCallback((Activity) widget.getContext()) {
                            @Override
                            public void onResponseSuccess() {
                            }
                        });
            } else {
                BbsAccountManager.getInstance(widget.getContext()).loginLocalAccount(
                        (Activity) widget.getContext(),
                        new ConfirmAccountTask.SimpleMyInfoCallback((Activity) widget.getContext()) {
                            @Override
                            public void onResponseSuccess() {
                            }
                        });
            }
        } else {
            // first to check permission
            boolean tRequesting = PermissionUtil.checkAndRequestPermission(
                    CompatUtils.getActivity(widget),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    3);
            // When the permission check returns true, this click shows no dialog and starts no
            // download.
            if (!tRequesting) {
                final Context tContext = widget.getContext();
                UiUtil.showMessageDialog(tContext,
                        tContext.getString(R.string.download_file),
                        tContext.getString(R.string.download_confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The download runs only after the positive button of the
                                // confirmation dialog.
                                ActionUtil.startDownload(tContext, getURL(), mFileName);
                                dialog.dismiss();
                            }
                        });
            }
        }
    }
}
