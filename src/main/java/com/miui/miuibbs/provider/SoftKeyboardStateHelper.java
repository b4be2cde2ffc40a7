/*
 * Listens to every global layout of the given view's tree and compares the window's visible frame
 * with the root view's height to decide whether the keyboard is up. Registered listeners are told
 * only when that decision flips, in the order they were added.
 */
package com.miui.miuibbs.provider;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a view's layouts to tell when the soft keyboard opens or closes. The keyboard counts as
 * open while the visible part of the window is more than a quarter of the screen shorter than the
 * whole window.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened();

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> mListeners = new ArrayList<SoftKeyboardStateListener>();
    private final View mRootView;
    /**
     * Starts false, so a keyboard that is closed at the first layout triggers nothing, while one
     * that is already open triggers onSoftKeyboardOpened.
     */
    private boolean mIsSoftKeyboardOpened;

    public SoftKeyboardStateHelper(View rootView) {
        mRootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int windowHeight = mRootView.getRootView().getHeight();
        // Integer division: with a 1920 px window and a 1000 px visible frame, 920 > 480, so the
        // keyboard is open; a 1800 px frame leaves 120, which counts as closed.
        boolean opened = windowHeight - visible.height() > windowHeight / 4;
        // Listeners hear only the changes, not every layout pass.
        if (opened != mIsSoftKeyboardOpened) {
            mIsSoftKeyboardOpened = opened;
            for (SoftKeyboardStateListener listener : mListeners) {
                if (opened) {
                    listener.onSoftKeyboardOpened();
                } else {
                    listener.onSoftKeyboardClosed();
                }
            }
        }
    }
}
