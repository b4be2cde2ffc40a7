/*
 * Starts without a cursor, so the grid stays empty until a cursor is swapped in. newView builds a
 * cell once, with the icon at child index 0 and the name at index 1, and bindView fills those
 * children each time a row is shown, reading the row through TabInfo.
 */
package com.miui.miuibbs.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.TabInfo;
import com.miui.miuibbs.util.ImageUtils;

/**
 * Cells of the navigation tab grid, one per row of the tab list table: the tab's icon above its
 * name. Clicks are handled by the grid's owner, which reads the row as a TabInfo.
 */
public class TabAdapter extends CursorAdapter {

    private static final int ICON_SIZE_DP = 40;

    public TabAdapter(Context context) {
        // A null cursor with flags 0 registers no automatic requery or content observer.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // Density conversion truncated by the int cast, for example 40 dp at density 2.75 is 110
        // px.
        int size = (int) (ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        ImageView icon = new ImageView(context);
        // A square size by size box, so every icon takes the same space whatever its source size.
        cell.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return cell;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The child indexes rely on the order in which newView added the icon and the name.
        ViewGroup cell = (ViewGroup) view;
        // TabInfo reads the cursor's current row, which CursorAdapter has moved to this position
        // before calling bindView.
        TabInfo tabInfo = new TabInfo(cursor);
        ((TextView) cell.getChildAt(1)).setText(tabInfo.getName());
        ImageUtils.loadImage((ImageView) cell.getChildAt(0), tabInfo.getIcon(), R.drawable.solid_gray_line);
    }
}
