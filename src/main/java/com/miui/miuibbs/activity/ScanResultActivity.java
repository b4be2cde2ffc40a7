/*
 * Displays text passed in the intent under the key "scan result" and offers a button that copies
 * that text to the clipboard.
 */
package com.miui.miuibbs.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.ActionUtil;

/**
 * Shows scan result content
 */

public class ScanResultActivity extends SwipeBaseActivity {
    private static final String TAG = "ScanResultActivity";

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        setTitle(getString(R.string.title_scan_result_activity));
        TextView textView = (TextView) findViewById(R.id.content);
        textView.setText(getIntent().getStringExtra("scan result"));
        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the extra from the intent again at click time rather than from the
                // TextView; if the extra is missing, this yields null here too.
                ActionUtil.copyToClipboard(ScanResultActivity.this, getIntent().getStringExtra("scan result"));
            }
        });

    }
}
