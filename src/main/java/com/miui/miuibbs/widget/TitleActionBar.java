/*
 * Wraps either a framework or a support ActionBar, replacing its content with the action_bar
 * layout and exposing setters for the title, left title, icon, action image, message and custom
 * views. Both constructors switch the bar to show only the custom view, wire the views through
 * initActionBarView and create one GestureDetector that the bar's touch listener feeds. A double
 * tap on the bar scrolls up to two registered ListViews or WebViews to the top. The home button
 * finishes or backs out of the hosting Activity depending on mClosable, and show and hide go to
 * whichever ActionBar was passed in.
 */
package com.miui.miuibbs.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.CompatUtils;
import com.miui.miuibbs.util.StringUtils;

public class TitleActionBar {
    private Context mContext;
    private View home;
    private TextView title;
    private ImageView imageAction;
    private TextView tvLeftTitle;
    private ViewGroup titleLayout;
    private GestureDetector mGestureDetector;
    /**
     * Two slots, filled by setViewCanScrollTop and setAnotherViewCanScrollTop; empty slots are
     * skipped on a double tap.
     */
    private View[] mScrollTopViews = new View[2];
    private boolean canScrollTop;
    private android.support.v7.app.ActionBar mActionBarSupport;
    private android.app.ActionBar mActionBar;
    private boolean mClosable;
    private View vBottomLine;
    private TextView mMessage;
    private View imageActionView;
    private ImageView icon;
    private ActionMenu actionMenu;
    private View vParent;

    public TitleActionBar(android.app.ActionBar mActionBar) {
        // The mask names custom, title and home, but only custom is set, so the bar's own title
        // and home icon are turned off.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM |
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        mActionBar.setCustomView(R.layout.action_bar);
        mContext = mActionBar.getThemedContext();
        mGestureDetector = new GestureDetector(mContext, new DoubleClickListener());
        vParent = mActionBar.getCustomView();
        initActionBarView(vParent);
        this.mActionBar = mActionBar;
    }

    public TitleActionBar(android.support.v7.app.ActionBar actionBar) {

        // Same display setup as the framework constructor, using the support constants.
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM,
                android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM |
                        android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE |
                        android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(R.layout.action_bar);
        mContext = actionBar.getThemedContext();
        mGestureDetector = new GestureDetector(mContext, new DoubleClickListener());
        vParent = actionBar.getCustomView();
        initActionBarView(vParent);

        // The support bar hosts the custom view in a Toolbar; zeroing its content insets lets the
        // layout start at the left edge.
        Toolbar parent = (Toolbar) vParent.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        this.mActionBarSupport = actionBar;
    }

    public GestureDetector getGestureDetector() {
        return mGestureDetector;
    }

    public void initActionBarView(View v) {
        title = (TextView) v.findViewById(android.R.id.title);
        tvLeftTitle = (TextView) v.findViewById(R.id.tvLeftTitle);
        home = v.findViewById(android.R.id.home);
        icon = (ImageView) v.findViewById(R.id.action_bar_icon);
        imageActionView = v.findViewById(R.id.image_action_view);
        imageAction = (ImageView) v.findViewById(R.id.image_action);
        titleLayout = (ViewGroup) v.findViewById(R.id.title_layout);
        mMessage = (TextView) v.findViewById(R.id.content);
        vBottomLine = v.findViewById(R.id.vBottomLine);
        // Every touch on the bar goes to the gesture detector and is consumed, so touches on the
        // bar's empty area do not fall through.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Activity is resolved from the clicked view, and the click does nothing if
                // none is found. A closable bar finishes outright; otherwise onBackPressed lets
                // the Activity handle back as usual.
                Activity activity = CompatUtils.getActivity(view);
                if (activity != null) {
                    if (mClosable) {
                        activity.finish();
                    } else {
                        activity.onBackPressed();
                    }
                }
            }
        });
    }

    public Context getContext() {
        return mContext;
    }

    public void setClosable(boolean closable) {
        mClosable = closable;
        // Swaps the icon between a close mark and a back arrow to match what the home button will
        // do.
        setIcon(mClosable ? R.drawable.action_bar_close_black : R.drawable.left_array_normal);
    }

    public void setIcon(int id) {
        icon.setImageResource(id);
    }

    public void setLeftTitle(int id) {
        tvLeftTitle.setVisibility(View.VISIBLE);
        tvLeftTitle.setText(id);
    }

    public void setLeftTitle(String s) {
        // Strings that StringUtils.isEmpty accepts are ignored, leaving the current text and
        // visibility.
        if (!StringUtils.isEmpty(s)) {
            tvLeftTitle.setVisibility(View.VISIBLE);
            tvLeftTitle.setText(s);
        }
    }

    public void setLeftTitleTextColor(int id) {
        tvLeftTitle.setTextColor(mContext.getResources().getColor(id));
    }

    public void setImageAction(int id) {
        imageAction.setImageResource(id);
        imageAction.setVisibility(View.VISIBLE);
    }

    public void setImageText(String s) {
        mMessage.setText(s);
        mMessage.setVisibility(View.VISIBLE);
    }

    public View getActionBarParentLayout() {
        return vParent;
    }

    public void setTitle(int resId) {
        title.setVisibility(View.VISIBLE);
        title.setText(resId);
    }

    public void showBottomLine() {
        vBottomLine.setVisibility(View.VISIBLE);
    }

    public void setTitle(CharSequence s) {
        // Unlike setTitle(int), this does not make the title visible, so after setCustomView has
        // hidden it the text does not show.
        title.setText(s);
    }

    public void setTitleTextColor(int id) {
        title.setTextColor(mContext.getResources().getColor(id));
    }

    public void setViewCanScrollTop(View v) {
        // canScrollTop stays true once set; passing null only empties the slot.
        canScrollTop = true;
        mScrollTopViews[0] = v;
    }

    public void setAnotherViewCanScrollTop(View v) {
        canScrollTop = true;
        mScrollTopViews[1] = v;
    }

    /**
     * Hides the plain title and appends the inflated view to the title layout; repeated calls keep
     * adding views.
     */
    public void setCustomView(int resId) {
        title.setVisibility(View.GONE);
        View v = LayoutInflater.from(titleLayout.getContext())
                .inflate(resId, titleLayout, false);
        titleLayout.addView(v);
    }

    public void setCustomView(View v) {
        title.setVisibility(View.GONE);
        titleLayout.addView(v);
    }

    public View getCustomView() {
        // Returns the child at index 1, which is the first view added by setCustomView when the
        // title layout held one child before that; with one child or none it returns null.
        if (titleLayout.getChildCount() > 1) {
            return titleLayout.getChildAt(1);
        }
        return null;
    }

    public void setOnHomeClickListener(View.OnClickListener l) {
        // Replaces the default finish-or-back handling set in initActionBarView.
        home.setOnClickListener(l);
    }

    public void setOnActionClickListener(View.OnClickListener l) {
        // The action image area and the message text share the same listener.
        imageActionView.setOnClickListener(l);
        mMessage.setOnClickListener(l);
    }

    public void initActionMenu(ActionMenu.PopupMenuCallBack callBack) {
        // Anchors a popup menu to the action image area. invalidateActionMenu needs this to have
        // run first, while showActionMenu does nothing until it has.
        actionMenu = new ActionMenu(getContext(), imageActionView);
        actionMenu.initializePopupMenu(callBack);
    }

    public void invalidateActionMenu() {
        actionMenu.invalidateOptionsMenu();
    }

    public void showActionMenu() {
        if (actionMenu != null) {
            actionMenu.showPopupMenu();
        }
    }

    public TextView getTitle() {
        return title;
    }

    public void show() {
        if (mActionBar != null) {
            mActionBar.show();
        } else if (mActionBarSupport != null) {
            mActionBarSupport.show();
        }
    }

    public void hide() {
        if (mActionBar != null) {
            mActionBar.hide();
        } else if (mActionBarSupport != null) {
            mActionBarSupport.hide();
        }
    }

    private class DoubleClickListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            //双击置顶
            if (canScrollTop && mScrollTopViews != null) {
                // Only ListView and WebView are scrolled; other views and null slots fail both
                // instanceof checks. Returning false leaves the double tap unconsumed.
                for (View v : mScrollTopViews) {
                    if (v instanceof ListView) {
                        ListView listView = (ListView) v;
                        listView.setSelection(0);
                        listView.smoothScrollBy(0, 0);
                    } else if (v instanceof WebView) {
                        WebView webView = (WebView) v;
                        webView.scrollTo(0, 0);
                        webView.flingScroll(0, 0);
                    }
                }
            }
            return false;
        }
    }
}
