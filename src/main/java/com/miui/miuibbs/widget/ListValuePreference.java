/*
 * Reads android:entries and android:entryValues once in the constructor. On every click it builds
 * a fresh dialog that lists the entries and uses the listener given to setListener. The class
 * itself never changes the shown value. That, and dismissing the dialog, happen in the listener,
 * which reaches the data through getEntries, getEntryValues and getDialog.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import miui.widget.ValuePreference;

/**
 * A value row whose click opens a dialog listing android:entries. The listener gets the tapped
 * position, which indexes both getEntries() and getEntryValues(); it sets the shown value and
 * dismisses getDialog() itself.
 */
public class ListValuePreference extends ValuePreference {

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private AdapterView.OnItemClickListener mListener;
    private AlertDialog mDialog;

    public ListValuePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attribute ids must be in ascending order: entries comes before entryValues.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.entries, android.R.attr.entryValues}, defStyle, 0);
        // getTextArray gives null for an attribute missing from both the XML and the style.
        mEntries = a.getTextArray(0);
        mEntryValues = a.getTextArray(1);
        a.recycle();
    }

    public ListValuePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public ListValuePreference(Context context) {
        this(context, null);
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Null until the row has been clicked once.
     */
    public AlertDialog getDialog() {
        return mDialog;
    }

    @Override
    protected void onClick() {
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_list_item_1, mEntries));
        // The listener is read at click time, so setListener has to be called before the click to
        // take effect. With a null listener, taps on the list do nothing.
        listView.setOnItemClickListener(mListener);
        // Each click makes a new dialog and replaces the stored one.
        mDialog = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(listView)
                .create();
        mDialog.show();
    }
}
