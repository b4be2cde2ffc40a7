/*
 * Wraps a PopupMenu anchored to a view and forwards its lifecycle to a PopupMenuCallBack.
 * initializePopupMenu must run before showPopupMenu: it lets the callback fill the menu, attaches
 * the click listener and runs the prepare step once. invalidateOptionsMenu reruns the prepare step
 * on the same menu. Item clicks go to onPopupItemSelected.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class ActionMenu {
    private PopupMenu mPopupMenu = null;
    private PopupMenuCallBack mPopupMenuCallBack;

    public ActionMenu(Context context, View anchor) {
        mPopupMenu = new PopupMenu(context,anchor);
    }

    public void initializePopupMenu(PopupMenuCallBack callBack) {
        mPopupMenuCallBack = callBack;
        // The callback must be non-null here; it is dereferenced before any null check.
        mPopupMenuCallBack.onCreatePopupMenu(mPopupMenu);
        if (mPopupMenu != null) {
            mPopupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
            invalidateOptionsMenu();
        }
    }

    public void invalidateOptionsMenu() {
        if (mPopupMenuCallBack != null) {
            mPopupMenuCallBack.onPreparePopupMenu(mPopupMenu);
        }
    }

    public void showPopupMenu() {
        if (mPopupMenu != null) {
            mPopupMenu.show();
        }
    }

    private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mPopupMenuCallBack != null) {
                mPopupMenuCallBack.onPopupItemSelected(item);
            }
            // The callback's boolean result is ignored, and the click is always reported as
            // unhandled.
            return false;
        }
    };

    public interface PopupMenuCallBack {
        public void onCreatePopupMenu(PopupMenu menu);

        public void onPreparePopupMenu(PopupMenu menu);

        public boolean onPopupItemSelected(MenuItem item);
    }
}
