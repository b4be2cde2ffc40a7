/*
 * Holds a signed-in forum user's profile as returned by the server, on top of the BizResult reply
 * fields it extends. Every profile value, including counts such as credits, threads and favorites,
 * is kept as a string. Only uid, xiaomiAccount and group can be changed here; the other fields are
 * read-only through their getters.
 */
package com.miui.miuibbs.provider;

import com.miui.miuibbs.api.BizResult;

public class AccountInfo extends BizResult {
    private String uid;
    private String username;
    private String group;
    private String groupid;
    private String avatar;
    private String credits;
    private String xiaomiAccount;
    private String threads;
    private String favorites;
    private String extcredits7;
    private String bio;

    public static final int ACTION_COMPOSE = 0;

    /**
     * These group ids are String constants, so any comparison with getGroupid() must use equals,
     * not ==.
     */
    public static final String GROUP_POST_FORBIDDEN = "4";
    public static final String GROUP_ACCESS_FORBIDDEN = "5";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getGroupid() {
        return groupid;
    }

    public String getCredits() {
        return credits;
    }

    public String getXiaomiAccount() {
        return xiaomiAccount;
    }

    public void setXiaomiAccount(String xiaomiAccount) {
        this.xiaomiAccount = xiaomiAccount;
    }

    public String getThreads(){
        return this.threads;
    }

    public String getFavorites(){
        return this.favorites;
    }


    public String getExtcredits7(){
        return this.extcredits7;
    }

    public String getBio(){
        return this.bio;
    }
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }


}
