/*
 * Groups the data for a forum section: its header, a list of recommended entries, a list of sticky
 * entries and an array of subforum headers. Each part has a plain getter and setter, and stays
 * null until it is set or filled by deserialization.
 */
package com.miui.miuibbs.provider;

import java.util.List;

public class SectionInfo {
    private ForumHeaderInfo forum;
    private List<ForumRecommendInfo> list;
    private List<ForumStickyInfo> sticky;
    private ForumHeaderInfo[] subforums;

    public ForumHeaderInfo getForum() {
        return forum;
    }

    public void setForum(ForumHeaderInfo forum) {
        this.forum = forum;
    }

    public List<ForumRecommendInfo> getList() {
        return list;
    }

    public void setList(List<ForumRecommendInfo> list) {
        this.list = list;
    }

    public List<ForumStickyInfo> getSticky() {
        return sticky;
    }

    public void setSticky(List<ForumStickyInfo> sticky) {
        this.sticky = sticky;
    }

    public ForumHeaderInfo[] getSubforums() {
        return subforums;
    }

    public void setSubforums(ForumHeaderInfo[] subforums) {
        this.subforums = subforums;
    }
}
