/*
 * A GIF-capable image view that exposes its image URL as the context menu info, so a menu handler
 * can read which image was long-pressed. setUrl both stores the URL and installs a listener that
 * inflates image_menu through the hosting Activity. Before setUrl is called, getContextMenuInfo
 * returns null and no menu listener is set by this class.
 */
package com.miui.miuibbs.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import com.miui.miuibbs.R;

import pl.droidsonroids.gif.GifImageView;

public class UrlImageView extends GifImageView {

    private UrlContextMenuInfo mUrlContextMenuInfo;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the url of the image
     * @param url the url of the image
     */
    public void setUrl(String url) {
        // Each call creates a new info object and replaces the listener, so the menu always
        // reports the latest url.
        mUrlContextMenuInfo = new UrlContextMenuInfo();
        mUrlContextMenuInfo.url = url;
        setOnCreateContextMenuListener(new OnCreateUrlContextMenuListener());
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mUrlContextMenuInfo;
    }

    public class OnCreateUrlContextMenuListener implements OnCreateContextMenuListener {

        /**
         * Casting the context to Activity requires that the view was created with an Activity
         * context; any other context throws ClassCastException here.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            ((Activity) UrlImageView.this.getContext()).getMenuInflater().inflate(R.menu.image_menu, menu);
        }
    }

    public class UrlContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public String url;
    }
}
