/*
 * Contract for a view that wraps a refreshable child of type T, with a switch to enable refresh, a
 * completion call, and a listener for the refresh work.
 */
package com.miui.miuibbs.widget;

import android.view.View;

public interface IRefreshView<T extends View> {
    
    void refreshComplete();

    public interface OnRefreshListener {

        void doRefreshInBackground();

    }
    
    T getRefreshableView();
    
    boolean isRefreshable();
    
    void setRefreshable(boolean enabled);
    
}
