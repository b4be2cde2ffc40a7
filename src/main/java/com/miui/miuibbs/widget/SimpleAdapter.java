/*
 * Provides a minimal adapter that is not tied to AdapterView. It keeps a lazily created item list
 * and a DataSetObservable, so views such as SimpleListView can register for change notices and ask
 * for one view per position.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class SimpleAdapter<T> {
    /**
     * Null until the first addAll. Until then getItem returns null and size returns 0.
     */
    private List<T> mObjects;
    private DataSetObservable mDataSetObservable = new DataSetObservable();
    private Context mContext;

    public SimpleAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    /**
     * Wraps the array as a fixed-size list view and copies it in through the Collection overload.
     */
    public void addAll(T[] objects) {
        addAll(Arrays.asList(objects));
    }

    public void addAll(Collection<? extends T> objects) {
        if (mObjects == null) {
            mObjects = new ArrayList<T>();
        }
        // Appends to any existing items and then notifies observers once for the whole batch.
        mObjects.addAll(objects);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying observers, so a bound view keeps its old children until
     * notifyDataSetChanged is called.
     */
    public void clear() {
        if (mObjects != null) {
            mObjects.clear();
        }
    }

    public T getItem(int position) {
        return mObjects != null ? mObjects.get(position) : null;
    }

    public int size() {
        return mObjects != null ? mObjects.size() : 0;
    }

    public abstract View getView(ViewGroup parent, int position);
}
