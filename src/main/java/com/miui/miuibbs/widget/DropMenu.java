/*
 * A title view with a drop-down arrow that toggles a full-screen popup holding a grid of choices.
 * init builds the popup and title once, and callers supply the grid's adapter and item listener.
 * Each click on the view either dismisses the popup or shows it anchored below the view. Touching
 * the popup's own root view outside the grid also dismisses it.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.Build;

public class DropMenu extends FrameLayout implements View.OnClickListener {
    private static final int HEIGHT_POPWINDOW_N = 1700;
    private static final int HEIGHT_ACTIONBAR_N = 118;
    /**
     * Compared with the SDK level from the app's own Build class; from 24 on, toggleDropMenu sizes
     * the popup height itself.
     */
    private static final int VERSION_N = 24;
    private PopupWindow mPopupWindow;
    private GridView mGridView;
    private TextView mTitle;

    public DropMenu(Context context) {
        super(context);
        init();
    }

    public DropMenu(Context context,
                    AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropMenu(Context context,
                    AttributeSet attrs,
                    int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View popupView = inflater.inflate(R.layout.drop_menu_pop_view, null);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWindow();
            }
        });
        // The popup is focusable, so it takes input while shown, and it gets a transparent
        // drawable as its window background.
        mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(getColorDrawable(android.R.color.transparent));
        mGridView = (GridView) popupView.findViewById(R.id.gridview);

        // add drop menu view
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.drop_menu, this, false);
        mTitle = (TextView) rootView.findViewById(android.R.id.title);
        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_menu_icon, 0);
        addView(rootView);
        setOnClickListener(this);
    }

    private Drawable getColorDrawable(int colorRes) {
        return new ColorDrawable(getResources().getColor(colorRes));
    }

    public void setAdapter(ArrayAdapter adapter) {
        // A null adapter is ignored and the previous one is kept.
        if (adapter != null) mGridView.setAdapter(adapter);
    }

    public void setOnDropItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }

    public void dismissWindow() {
        mPopupWindow.dismiss();
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    @Override
    public void onClick(View v) {
        toggleDropMenu();
    }

    private void toggleDropMenu() {
        if (mPopupWindow.isShowing())
            dismissWindow();
        else {
            if (Build.VERSION.SDK_INT >= VERSION_N) {
                Rect rect = new Rect();
                getGlobalVisibleRect(rect);
                // Limits the popup to the space between this view's bottom edge and the screen
                // bottom; a 2340 px tall display with the view ending at 300 gives 2040.
                int h = getResources().getDisplayMetrics().heightPixels - rect.bottom;
                mPopupWindow.setHeight(h);
            }
            mPopupWindow.showAsDropDown(this);
        }
    }

    public TextView getTitle() {
        return mTitle;
    }
}
