/*
 * Installs a custom search layout into a support ActionBar and keeps references to its home area,
 * editable query field and search button. The constructor does all setup and makes the home area
 * trigger the activity's back handling. The other methods let callers attach search and key
 * listeners and set or read the query text.
 */
package com.miui.miuibbs.search.view;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.widget.CleanableEditText;

public class SearchActionBar {
    private Context mContext;
    private  View mHome;
    private CleanableEditText mSearchContent;
    private TextView mSearchBtn;

    public SearchActionBar(ActionBar actionBar, final AppCompatActivity activity) {
        // The mask covers custom, title and home while only custom is set, so title and home are
        // switched off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(R.layout.search_action_bar);
        mContext = actionBar.getThemedContext();
        View actionBarView = actionBar.getCustomView();
        // The custom view's parent is cast to Toolbar and its insets zeroed, so the layout is not
        // offset by the toolbar's default content insets.
        Toolbar parent = (Toolbar) actionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        mHome = actionBarView.findViewById(R.id.home_layout);
        mSearchContent = (CleanableEditText) actionBarView.findViewById(R.id.search_textview);
        mSearchBtn = (TextView) actionBarView.findViewById(R.id.search_btn);
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    public void setOnSearchListener(View.OnClickListener onClickListener) {
        mSearchBtn.setOnClickListener(onClickListener);
    }

    public void setSearchContent(CharSequence text) {
        mSearchContent.setText(text);
        // Puts the caret at the end of the new text; text must be non-null because length() is
        // called on it.
        mSearchContent.setSelection(text.length());
    }

    public TextView getSearchTextView() {
        return mSearchContent;
    }

    public void setOnKeyListener(View.OnKeyListener onKeyListener) {
        mSearchContent.setOnKeyListener(onKeyListener);
    }
}
