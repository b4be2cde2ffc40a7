/*
 * Shows the user's recent search strings in a SimpleListView, with a title, a clear-all control
 * and a remove button on each row. The strings are loaded from and saved to the default shared
 * preferences under "search_record". mSearchRecords is the source of truth: every change writes it
 * back to preferences and refills the adapter from it. The activity reads this same list to map a
 * tapped row to its string.
 */
package com.miui.miuibbs.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.PreferencesUtil;
import com.miui.miuibbs.widget.SimpleAdapter;
import com.miui.miuibbs.widget.SimpleListView;

import java.util.ArrayList;

public class SearchRecordView extends FrameLayout {

    private SimpleListView mSearchRecordView;
    /**
     * Replaced in init by the stored list; getSearchRecords hands out this same object.
     */
    private ArrayList<String> mSearchRecords = new ArrayList<String>();
    private SearchRecordAdapter mSearchRecordAdapter;

    public SearchRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SearchRecordView(Context context){
        this(context, null);
    }

    public SearchRecordView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    private void init(){
        View root = LayoutInflater.from(getContext()).inflate(R.layout.search_record_view, this);
        ((SearchTitleView)root.findViewById(R.id.search_record_title))
                .setTitle(R.string.search_record);
        mSearchRecordView = (SimpleListView) findViewById(R.id.search_record_view);
        mSearchRecordAdapter = new SearchRecordAdapter(getContext());
        mSearchRecords = PreferencesUtil.getStringList(
                PreferencesUtil.getDefaultPreferences(getContext()), "search_record");
        mSearchRecordAdapter.addAll(mSearchRecords);
        mSearchRecordView.setAdapter(mSearchRecordAdapter);

        // Clearing saves the empty list and empties the adapter.
        root.findViewById(R.id.clean_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchRecords.clear();
                PreferencesUtil.putStringList(
                        PreferencesUtil.getDefaultPreferences(getContext()), mSearchRecords,
                        "search_record");
                mSearchRecordAdapter.clear();
                mSearchRecordAdapter.addAll(mSearchRecords);
            }
        });
    }

    public void setOnItemClickListener(SimpleListView.OnItemClickListener listener){
        mSearchRecordView.setOnItemClickListener(listener);
    }

    public ArrayList<String> getSearchRecords(){
        return mSearchRecords;
    }

    /**
     * Example: with [a,b,c,d,e], adding f drops e and gives [f,a,b,c,d]. Adding c instead moves it
     * to the front, giving [c,a,b,d,e], with no trimming because the list first shrank to four.
     */
    public void addSearchRecord(String key){
        if(mSearchRecords.contains(key)){
            mSearchRecords.remove(key);
        }
        // keep at most five records, newest first
        if(mSearchRecords.size() == 5){
            mSearchRecords.remove(4);
        }
        mSearchRecords.add(0, key);
        PreferencesUtil.putStringList(
                PreferencesUtil.getDefaultPreferences(getContext()), mSearchRecords,
                "search_record");
        updateRecord();
    }

    private void updateRecord(){
        mSearchRecordAdapter.clear();
        mSearchRecordAdapter.addAll(mSearchRecords);
    }

    /**
     * Called from a row's remove button. Keys not in the list are ignored and nothing is saved.
     */
    private void removeSearchRecord(String key){
        if(mSearchRecords.contains(key)){
            mSearchRecords.remove(key);
            PreferencesUtil.putStringList(
                    PreferencesUtil.getDefaultPreferences(getContext()), mSearchRecords,
                    "search_record");
            updateRecord();
        }
    }

    private class SearchRecordAdapter extends SimpleAdapter<String>{

        public SearchRecordAdapter(Context context) {
            super(context);
        }

        /**
         * Each row is inflated fresh. The remove button captures the row's string, not its
         * position, so it still removes the right record after the list shifts.
         */
        @Override
        public View getView(ViewGroup parent, int position) {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.search_record,
                    parent, false);
            final String search = getItem(position);
            ((TextView)root.findViewById(R.id.search_record_content)).setText(search);

            root.findViewById(R.id.search_record_remove).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeSearchRecord(search);
                }
            });

            return root;
        }
    }
}
