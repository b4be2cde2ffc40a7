/*
 * Has no UI of its own: onCreate either forwards the link or skips it, and then always finishes.
 */
package com.miui.miuibbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.miui.miuibbs.util.ActionUtil;

/**
 * Link trampoline: hands the VIEW link it was started with to ActionUtil.viewUrl and finishes.
 * ActionUtil never resolves a link back to this activity.
 */
public class MiddlewareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A launch without data finishes without forwarding anything.
        if (uri != null) {
            ActionUtil.viewUrl(this, uri.toString(), Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Runs whether or not a link was forwarded, so this activity never stays on the back
        // stack.
        finish();
    }
}
