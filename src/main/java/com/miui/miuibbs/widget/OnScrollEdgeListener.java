/*
 * Callbacks for a scrolling view reaching its top edge or its bottom edge.
 */
package com.miui.miuibbs.widget;

public interface OnScrollEdgeListener {

    void onScrollHead();
    
    void onScrollFoot();

}
