/*
 * Finds the item whose name or device equals Build.VERSION.INCREMENTAL and returns its sorted
 * position.
 */
package com.miui.miuibbs.provider.option;

import com.miui.miuibbs.util.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionOption extends FeedbackSelectOption {
    public static final String ID = String.valueOf(VERSION_2);

    public VersionOption(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * A null version or no match makes searchItemByName return null, so indexOf gives -1.
     */
    public int indexOfVersion() {
        final String version = Build.VERSION.INCREMENTAL;
        final Item item = super.searchItemByName(version);
        return items.indexOf(item);
    }
}
