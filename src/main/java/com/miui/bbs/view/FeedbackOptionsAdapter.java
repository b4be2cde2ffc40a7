/*
 * Spinner adapter for ListEntry items that renders each one into a single text view of the given
 * layout. The EMPTY entry is shown as a red prompt instead of its display text, and the dropdown
 * rows reuse the same rendering.
 */
package com.miui.bbs.view;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miui.enbbs.R;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ListEntry;
import com.miui.miuibbs.utility.Util;

public class FeedbackOptionsAdapter extends ArrayAdapter<ListEntry> {
    private final int mResource;

    public FeedbackOptionsAdapter(Context context, int resource) {
        super(context, resource);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root;
        // Recycled views are reused; new ones are inflated without attaching, so the parent adds
        // them itself.
        if (convertView != null) {
            root = convertView;
        } else {
            root = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        ListEntry listEntry = getItem(position);
        SpannableString emptyText = Util.getColorString(getContext().getString(R.string.make_choice),
                getContext().getResources().getColor(android.R.color.holo_red_light));
        // EMPTY is matched by reference, so only that exact instance gets the prompt.
        CharSequence sequence = (listEntry == ListEntry.EMPTY) ? emptyText : listEntry.getDisplay();
        UiUtil.findTextViewById(root, R.id.spinner_list_text).setText(sequence);
        return root;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
