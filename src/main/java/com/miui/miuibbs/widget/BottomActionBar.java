/*
 * Builds a row of buttons from an OptionMenu that a callback fills, following the shape of an
 * activity options menu. initializeOptionsMenu stores the callback, clears the old buttons and
 * items, and lets the callback add items. It then inflates one button per item and calls
 * invalidateOptionsMenu. That method lets the callback adjust items and copies each item's enabled
 * state, title and icon onto the button at the same position. A click is mapped back to an item
 * through that shared position.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BottomActionBar extends FrameLayout {
    private ViewGroup mMenuLayout;
    private OptionMenu mMenu;
    private OptionMenuCallBack mOptionMenuCallback;

    /**
     * Finds the clicked button's position by a linear scan and passes the item at that position to
     * the callback. The callback's boolean result is ignored.
     */
    private OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int count = mMenuLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                if (v == mMenuLayout.getChildAt(i) && mOptionMenuCallback != null) {
                    mOptionMenuCallback.onOptionsItemSelected(mMenu.getItem(i));
                }
            }
        }
    };

    public BottomActionBar(Context context) {
        super(context);
        init();
    }

    public BottomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates with this view as the root, so the layout's views become children here and can
        // be found right after.
        inflater.inflate(R.layout.bottom_action_bar, this);

        mMenu = new OptionMenu();

        mMenuLayout = (ViewGroup)findViewById(R.id.action_button_layout);
    }

    public void initializeOptionsMenu(OptionMenuCallBack callback) {
        mOptionMenuCallback = callback;

        // Both are cleared so that calling this again replaces the menu instead of adding to it.
        mMenuLayout.removeAllViews();
        mMenu.clear();

        mOptionMenuCallback.onCreateOptionsMenu(mMenu);

        inflateOptionsMenu();
        invalidateOptionsMenu();
    }

    private void inflateOptionsMenu() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int count = mMenu.size();

        for (int i = 0; i < count; i++) {
            // With attachToRoot false, inflate returns the item view itself rather than
            // mMenuLayout, so the listener is set on the right view before it is added.
            View view = inflater.inflate(R.layout.bottom_option_menu_item, mMenuLayout,false);
            view.setOnClickListener(mOnItemClickListener);
            mMenuLayout.addView(view);
        }
    }

    /**
     * Must follow initializeOptionsMenu, since it uses the stored callback. It also assumes one
     * button exists per item, so onPrepareOptionsMenu must not add items: buttons are created only
     * during initialization.
     */
    public void invalidateOptionsMenu() {
        mOptionMenuCallback.onPrepareOptionsMenu(mMenu);

        int count = mMenu.size();

        for (int i = 0; i < count; i++) {
            OptionMenuItem item = mMenu.getItem(i);
            View v = mMenuLayout.getChildAt(i);
            v.setEnabled(item.getEnabled());
            TextView textView = (TextView)v.findViewById(android.R.id.title);
            textView.setText(item.titleRes);
            // The icon goes above the text. The 0 values leave the start, end and bottom sides
            // without a drawable.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, item.iconRes, 0, 0);
        }

        requestLayout();
    }

    /**
     * The id is fixed, while title, icon and enabled can change, so onPrepareOptionsMenu can
     * update an item between refreshes.
     */
    public static class OptionMenuItem {
        private int titleRes;
        private int iconRes;
        private final int id;

        private boolean enabled = true;

        /**
         * Package-private, so outside code creates items only through OptionMenu.add.
         */
        OptionMenuItem(int id, int titleRes, int iconRes) {
            this.id = id;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

        public int getItemId() {
            return id;
        }

        public void setTitle(int resId) {
            titleRes = resId;
        }

        public int getTitle() {
            return titleRes;
        }

        public void setIcon(int resId) {
            iconRes = resId;
        }

        public int getIcon() {
            return iconRes;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return enabled;
        }
    }

    public static class OptionMenu {
        private List<OptionMenuItem> items = new ArrayList<OptionMenuItem>();

        /**
         * Item order is the order of add calls, and that order sets each item's button position.
         */
        public void add(int id, int titleRes, int iconRes) {
            items.add(new OptionMenuItem(id, titleRes, iconRes));
        }

        public void clear() {
            items.clear();
        }

        public int size() {
            return items.size();
        }

        public OptionMenuItem getItem(int idx) {
            return items.get(idx);
        }

        /**
         * Returns the first item whose id matches, or null if there is none. Duplicate ids are
         * allowed, and the later ones are never found here.
         */
        public OptionMenuItem findItem(int id) {
            Iterator<OptionMenuItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                OptionMenuItem item = iterator.next();
                if (item.getItemId() == id)
                    return item;
            }

            return null;
        }
    }

    /**
     * onCreateOptionsMenu runs once per initializeOptionsMenu, onPrepareOptionsMenu runs on every
     * invalidateOptionsMenu, and onOptionsItemSelected runs on each button click.
     */
    public interface OptionMenuCallBack {
        public void onCreateOptionsMenu(OptionMenu menu);
        public void onPrepareOptionsMenu(OptionMenu menu);
        public boolean onOptionsItemSelected(OptionMenuItem item);
    }
}
