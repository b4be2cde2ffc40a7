/*
 * Keeps an unsent feedback draft: a forum id, an optional type id, a subject, options, attachment
 * Uris and a bug report Uri. It is saved and restored as JSON: toJson and fromJson both use a Gson
 * built by GsonUtil.
 */
package com.miui.miuibbs.provider;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.util.GsonUtil;

public class FeedbackDraft {

    /**
     * This String id stands for a draft with no chosen forum.
     */
    public static final String DEFAULT_FID = "-1";

    private String fid;
    private String subject;
    private Uri bugreport;
    private String options;
    private Uri[] attachUris;
    private String typeId;

    /**
     * This constructor leaves typeId null, and neither constructor sets bugreport.
     */
    public FeedbackDraft(String fid, String subject, String options, Uri[] attachUris) {
        this.fid = fid;
        this.subject = subject;
        this.options = options;
        this.attachUris = attachUris;
    }

    public FeedbackDraft(String fid, String typeId, String subject, String options, Uri[] attachUris){
        this.fid = fid;
        this.typeId = typeId;
        this.subject = subject;
        this.options = options;
        this.attachUris = attachUris;
    }

    /**
     * Throws JsonSyntaxException on malformed input. Fields absent from the JSON stay null.
     */
    public static FeedbackDraft fromJson(String str) throws JsonSyntaxException {
        Gson gson = GsonUtil.newGson();
        return gson.fromJson(str, FeedbackDraft.class);
    }

    public String getFid() {
        return fid;
    }

    public String getSubject() {
        return subject;
    }

    public String getOptions() {
        return options;
    }

    public Uri[] getAttachUris(){
        return attachUris;
    }

    public Uri getBugreport(){
        return bugreport;
    }

    public String getTypeId(){
        return typeId;
    }


    /**
     * bugreport is set only here or by fromJson.
     */
    public void setBugreport(Uri uri){
        bugreport = uri;
    }

    /**
     * Returns an empty string when GsonUtil gives no Gson, so callers must not treat an empty
     * result as a valid draft.
     */
    public String toJson() {
        Gson gson = GsonUtil.newGson();
        return gson != null ? gson.toJson(this) : "";
    }
}
