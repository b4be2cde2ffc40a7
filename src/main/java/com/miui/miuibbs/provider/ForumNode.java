/*
 * Models a tree of forum nodes decoded by Gson and offers static searches over it. filterAllowPost
 * narrows one level to nodes open for posting. findById and findParent walk the tree depth first.
 * isBugReport uses findParent to test whether a forum lies under the bug-report group.
 * FID_BUG_REPORT depends on Util.isEnglishChannel, so the same fid can mean different forums on
 * different channels.
 */
package com.miui.miuibbs.provider;

import com.google.gson.annotations.SerializedName;
import com.miui.miuibbs.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class ForumNode {
    public static final String ID = "_id";
    public static final String FID = "fid";
    public static final String TYPE_ID = "type";
    public static final String TYPE_FORUM = "forum";
    public static final String TYPE_BRAND = "brand";
    public static final String TYPE_SUB = "sub";
    public static final String ALLOW_POST_STATUS = "1";
    // Language check is fixed at build time
    public static String FID_BUG_REPORT = Util.isEnglishChannel() ? "5" : "16";
    public static final String FID_MIFOUR = "483";
    public static final String FID_HONGMI_THREE = "600";

    public static final String DEFAULT_FORUM_ID = "-1";

    /**
     * Gson fills fid from either a "fid" or a "typeid" key.
     */
    @SerializedName(alternate = {"typeid"}, value = "fid")
    private String fid;
    private String type;
    private String name;
    private String allowpost;
    private String icon;
    /**
     * Gson fills children from either "children" or "hiddenchildren", so both kinds of child list
     * end up in the same array.
     */
    @SerializedName(alternate = {"hiddenchildren"}, value = "children")
    private ForumNode[] children;

    public String getFid() {
        return fid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAllowpost() {
        return allowpost;
    }

    public String getIcon() {
        return icon;
    }

    public ForumNode[] getChildren() {
        return children;
    }

    /**
     * Scans one level only and never looks at children. A node is kept when allowpost is "1" and,
     * outside the English channel, its fid is not "16". For example, nodes with fids 16 and 20
     * that both allow posting give [20] there, and both on the English channel.
     */
    public static ForumNode[] filterAllowPost(ForumNode[] nodes) {
        List<ForumNode> list = new ArrayList<ForumNode>();
        for (ForumNode node : nodes) {
            if (ALLOW_POST_STATUS.equals(node.getAllowpost()) &&
                    (Util.isEnglishChannel() || !(FID_BUG_REPORT.equals(node.getFid())))) {
                list.add(node);
            }
        }
        return list.toArray(new ForumNode[list.size()]);
    }

    /**
     * Judged from the first child alone: if that child has type "brand", the whole group counts as
     * a brand.
     */
    public static boolean isBrand(ForumNode groupForum) {
        if (groupForum == null || groupForum.getChildren() == null || groupForum.getChildren().length <= 0) {
            return false;
        }
        return TYPE_BRAND.equals(groupForum.getChildren()[0].getType());
    }

    public static boolean isBugReport(ForumNode[] forumTree, String fid) {
        if (fid != null) {
            ForumNode groupForum = findParent(forumTree, fid);
            if (groupForum != null) {
                return FID_BUG_REPORT.equals(groupForum.getFid());
            }
        }
        return false;
    }

    /**
     * Pre-order depth-first search that returns the first node whose fid matches. Every node's fid
     * must be non-null, because equals is called on it.
     */
    public static ForumNode findById(ForumNode[] forumTree, String fid) {
        if (forumTree != null) {
            ForumNode result;
            for (ForumNode node : forumTree) {
                if (node.getFid().equals(fid)) {
                    return node;
                } else if (node.getChildren() != null) {
                    result = findById(node.getChildren(), fid);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the matching node itself unless it is reached through "sub" nodes, in which case it
     * climbs to the nearest ancestor that is not of type "sub". For example, with F (forum) → S1
     * (sub) → S2 (sub), searching S2's fid returns S2 from the deepest call, S1 one level up, and
     * F at the top.
     */
    public static ForumNode findParent(ForumNode[] forumTree, String fid) {
        ForumNode result;
        for (ForumNode node : forumTree) {
            if (node.getFid().equals(fid)) {
                return node;
            } else if (node.getChildren() != null) {
                result = findParent(node.getChildren(), fid);
                if (result != null) {
                    // Replacing a "sub" result with the current node is what moves the answer up
                    // one level per "sub" link.
                    if (TYPE_SUB.equals(result.getType())) {
                        return node;
                    } else {
                        return result;
                    }
                }
            }
        }
        return null;
    }
}
