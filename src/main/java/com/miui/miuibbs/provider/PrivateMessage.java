/*
 * Immutable single private message. It is either assembled from a sender id, text and time, or
 * parsed from a JSON object whose keys match the constants.
 */
package com.miui.miuibbs.provider;

import com.miui.miuibbs.util.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessage {
    public static final String PMID = "pmid";
    public static final String PLID = "plid";
    public static final String MSGFROMID = "msgfromid";
    public static final String MSGFROM = "msgfrom";
    public static final String MESSAGE = "message";
    public static final String DATELINE = "dateline";

    public final String pmid;
    public final String plid;
    public final String msgfromid;
    public final String msgfrom;
    public final String message;
    public final long dateline;

    /**
     * Leaves pmid, plid and msgfrom null, so code that uses messages built this way must not rely
     * on those fields.
     */
    public PrivateMessage(String msgfromid, String message, long dateline) {
        this.msgfromid = msgfromid;
        this.message = message;
        this.dateline = dateline;

        this.pmid = null;
        this.plid = null;
        this.msgfrom = null;
    }

    /**
     * Every key is required, and getString throws JSONException when one is missing. The dateline
     * arrives in seconds and is scaled to milliseconds, so "60" becomes 60000.
     */
    public PrivateMessage(JSONObject message) throws JSONException {
        this.pmid = message.getString(PMID);
        this.plid = message.getString(PLID);
        this.msgfromid = message.getString(MSGFROMID);
        this.msgfrom = message.getString(MSGFROM);
        this.message = message.getString(MESSAGE);
        this.dateline = FormatUtil.parseLong(message.getString(DATELINE)) * 1000;
    }
}
