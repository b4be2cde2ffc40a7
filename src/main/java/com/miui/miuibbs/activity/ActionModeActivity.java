/*
 * Abstract base activity whose action bar is replaced by a custom bar with a centre title, a grey
 * left title with an arrow icon, and a positive button; subclasses fill these in and attach click
 * listeners through the setters. Every setter uses views looked up in onCreate, so a call made
 * before onCreate hits a null field. Subclasses place their own content in the pane returned by
 * getContentPaneId.
 */
package com.miui.miuibbs.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;

public abstract class ActionModeActivity extends AppCompatBaseActivity {
    private Button btnPositive;
    private LinearLayout llNegative;
    private TextView tvTitle;
    private TextView tvLeftTitle;
    private ImageView ivLeftArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_pane);
        //get widget
        final ActionBar actionBar = getSupportActionBar();
        // Only DISPLAY_SHOW_CUSTOM is set; SHOW_HOME and SHOW_TITLE are in the mask and therefore
        // cleared, so only the custom view is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM |
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(R.layout.action_q_and_a_title);
        View actionBarView = actionBar.getCustomView();
        btnPositive = (Button) actionBarView.findViewById(R.id.btnSend);
        // The negative control is the layout with the platform home id inside the custom view;
        // setNegativeButton attaches its listener there.
        llNegative = (LinearLayout) actionBarView.findViewById(android.R.id.home);
        tvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
        tvLeftTitle = (TextView) actionBarView.findViewById(R.id.tvLeftTitle);
        tvLeftTitle.setTextColor(getResources().getColor(R.color.color_black_60));
        ivLeftArray=(ImageView)actionBarView.findViewById(R.id.action_bar_icon);
        ivLeftArray.setImageResource(R.drawable.left_array_normal);
    }

    /**
     * The default title is hidden by the display options above, so both overloads also copy the
     * title into the custom bar's text view.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        tvTitle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        tvTitle.setText(title);
    }

    /**
     * Only this int overload makes the left title visible; the CharSequence overload sets text
     * alone and leaves visibility as the layout or an earlier call left it.
     */
    public void setLeftTitle(int titleId){
        tvLeftTitle.setVisibility(View.VISIBLE);
        tvLeftTitle.setText(titleId);
    }

    public void setLeftTitle(CharSequence title){
        tvLeftTitle.setText(title);
    }

    /**
     * Each call replaces any earlier listener on the button, and a null listener removes it.
     */
    public void setPositiveButton(int textId, View.OnClickListener listener) {
        btnPositive.setText(textId);
        btnPositive.setOnClickListener(listener);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        btnPositive.setText(text);
        btnPositive.setOnClickListener(listener);
    }

    public void setNegativeButton(View.OnClickListener listener) {
        llNegative.setOnClickListener(listener);
    }

    /**
     * The pane id comes from activity_content_pane, the layout set in onCreate, and is where
     * subclasses put their fragments.
     */
    public int getContentPaneId() {
        return R.id.content_pane;
    }
}
