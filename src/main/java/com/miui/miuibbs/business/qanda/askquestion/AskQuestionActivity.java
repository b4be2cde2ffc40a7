/*
 * Hosts the screen for asking a new question. onCreate loads a layout with a content pane, sets up
 * a custom action bar and reads the launch intent's action. On first creation with
 * ASK_NEW_QUESTION it places an AskQuestionFragment in that pane. The public setters attach
 * listeners to the action bar's home area and send button, and they work only after onCreate has
 * found those views. Pressing back always shows a confirmation dialog, and only a click in that
 * dialog finishes the activity, with RESULT_CANCELED.
 */
package com.miui.miuibbs.business.qanda.askquestion;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.activity.AppCompatBaseActivity;
import com.miui.miuibbs.util.UiUtil;

/**
 * 问答发布问题界面
 */
public class AskQuestionActivity extends AppCompatBaseActivity {

    private static final String TAG = "AskQuestionActivity";

    /**
     * Intent action that makes onCreate add the question fragment and onBackPressed fill in the
     * dialog text; any other action leaves the pane empty.
     */
    public static final String ASK_NEW_QUESTION = "ask_new_question";

    /**
     * Copied from the launch intent in onCreate; stays null when there is no intent.
     */
    private String mIntentAction;

    // action bar
    private View vLeftArrayParent;
    private ImageView ivLeftArray;
    private Button btnSend;
    private TextView tvLeftTitle;
    // action bar

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_pane);
        initActionBar();
        Intent tIntent = getIntent();
        if (tIntent != null) {
            mIntentAction = tIntent.getAction();
        }
        if (savedInstanceState == null && ASK_NEW_QUESTION.equals(mIntentAction)) {
            AskQuestionFragment tFragment = AskQuestionFragment.newInstance();
            // Only on first creation; a recreated activity keeps its restored fragment and its
            // input. commitAllowingStateLoss does not throw if state was
            // already saved, but the change may then be lost on restore.
            getFragmentManager().beginTransaction().replace(getContentPaneId(), tFragment).commitAllowingStateLoss();
        }
        UiUtil.setMiuiStatusBarLightMode(getWindow(), true);
    }

    /**
     * Views are looked up inside the custom view inflated from action_q_and_a_title, and the
     * clickable back area is the view with android.R.id.home.
     */
    private void initActionBar() {
        ActionBar tActionBar = getSupportActionBar();
        tActionBar.setCustomView(R.layout.action_q_and_a_title);
        View tActionCustomBarView = tActionBar.getCustomView();

        vLeftArrayParent = tActionCustomBarView.findViewById(android.R.id.home);
        ivLeftArray = (ImageView) tActionCustomBarView.findViewById(R.id.action_bar_icon);
        ivLeftArray.setImageResource(R.drawable.left_array_normal);
        btnSend = (Button) tActionCustomBarView.findViewById(R.id.btnSend);
        tvLeftTitle = (TextView) tActionCustomBarView.findViewById(R.id.tvLeftTitle);
        tvLeftTitle.setVisibility(View.VISIBLE);
        tvLeftTitle.setText(getString(R.string.publish_question));
        tvLeftTitle.setTextColor(getResources().getColor(R.color.color_black_60));
    }


    /**
     * The listener goes on the arrow's parent view, so the whole home area responds; calling this
     * before onCreate finds the views fails on the null field.
     */
    public void setLeftArrayOnClickListener(View.OnClickListener leftArrayOnClickListener) {
        vLeftArrayParent.setOnClickListener(leftArrayOnClickListener);
    }

    /**
     * Each call replaces the label and any earlier listener on the same send button.
     */
    public void setRightBtnOnClickListener(int strId, View.OnClickListener rightBtnOnClickListener) {
        btnSend.setText(strId);
        btnSend.setOnClickListener(rightBtnOnClickListener);
    }

    public void setRightBtnOnClickListener(String str, View.OnClickListener rightBtnOnClickListener) {
        btnSend.setText(str);
        btnSend.setOnClickListener(rightBtnOnClickListener);
    }

    /**
     * Container id used by the fragment transaction in onCreate.
     */
    public int getContentPaneId() {
        return R.id.content_pane;
    }

    @Override
    public void onBackPressed() {
        // Both stay null unless the action is ASK_NEW_QUESTION, so for other actions the dialog
        // gets a null title and content.
        String tTitle = null;
        String tContent = null;
        if (ASK_NEW_QUESTION.equals(mIntentAction)) {
            tTitle = getString(R.string.ensure_give_up_title, getString(R.string.new_topic));
            tContent = getString(R.string.ensure_give_up_content, getString(R.string.topic));
        }

        // super.onBackPressed is not called, so back never closes the screen directly; only the
        // dialog's click listener ends it and reports a cancel to the caller.
        UiUtil.showMessageDialog(this, tTitle, tContent, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}
