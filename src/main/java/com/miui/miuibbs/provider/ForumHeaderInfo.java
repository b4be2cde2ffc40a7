/*
 * Plain holder for a forum header: id, name, icon, today's and total post counts, a bug-forum flag
 * and sub-forum text. Public key constants name the fields, but nothing in this class reads them,
 * so only the getters and setters move data.
 */
package com.miui.miuibbs.provider;

public class ForumHeaderInfo {
    /**
     * These keys are static and not final, so any code can reassign them at runtime.
     */
    public static String FID = "fid";
    public static String NAME = "name";
    public static String ICON = "icon";
    public static String TODAY_POSTS = "todayposts";
    public static String TOTAL_POSTS = "totalposts";
    public static String BUG_FORUM = "bugForum";
    public static String SUB_FORUM = "subForum";

    private String fid;
    private String name;
    private String icon;
    /**
     * Post counts are stored as strings, so arithmetic on them needs parsing by the caller.
     */
    private String totalposts;
    private String todayposts;
    private boolean bugForum;
    private String subForum;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    /**
     * Uses a get prefix for a boolean, so a bean tool looking for isBugForum will not find it.
     */
    public boolean getBugForum() {
        return bugForum;
    }

    public void setBugForum(boolean bugForum) {
        this.bugForum = bugForum;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTodayposts() {
        return todayposts;
    }

    public void setTodayposts(String todayposts) {
        this.todayposts = todayposts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubForum() {
        return subForum;
    }

    public void setSubForum(String subForum) {
        this.subForum = subForum;
    }

    public String getTotalposts() {
        return totalposts;
    }

    public void setTotalposts(String totalposts) {
        this.totalposts = totalposts;
    }
}
