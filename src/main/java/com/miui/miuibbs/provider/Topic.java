/*
 * Describes one forum topic filled from server data, and turns its raw values into display forms.
 * Times arrive in seconds, and each date getter converts them to milliseconds, optionally
 * formatting them relative to now through FormatUtil. A static table, built once when the class
 * loads, maps numeric stamp codes to string resources and picks English variants for some codes
 * when Util.isEnglishChannel() is true. getStampString resolves a code through that table.
 */
package com.miui.miuibbs.provider;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;

import com.miui.miuibbs.R;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.utility.Util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Topic {
    public static final String TID = "tid";
    public static final String TYPEID = "typeid";
    public static final String FID = "fid";
    public static final String SUBJECT = "subject";
    public static final String AUTHOR = "author";
    public static final String DATELINE = "dateline";
    public static final String LASTPOST = "lastpost";
    public static final String REASON = "reason";
    public static final String VIEWS = "views";

    public static final String NO_SORT = "0";
    /**
     * Fixed subject limits. ThreadConfig carries its own minimum and maximum subject lengths
     * separately.
     */
    public static final int SUBJECT_MAX_LENGTH = 80;
    public static final int SUBJECT_MIN_LENGTH = 3;

    /**
     * Arrays.asList gives a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<Integer> sAchievedFeedback =
            Arrays.asList(12, 16, 52);

    /**
     * Filled only in the static block and read by getStampString. Codes not appended there have no
     * stamp text.
     */
    private static SparseIntArray sStampMapping;

    public int bestanswer;

    private String sortid;

    private String forumName;
    private String topic;
    private String lastposter;

    public int canDelete;
    private String tid;
    private String fid;
    private int typeid;
    private String subject;
    private String author;
    /**
     * Stored in seconds; getDateline and getDatelineString convert it to milliseconds.
     */
    private long dateline;
    private long lastpost;

    private long replies;
    private long views;
    private int stamp;
    private String stampName;
    private Vote vote;
    private String summary;

    private String fromClient;
    private String authorid;
    private String groupid;
    private String grouptitle;

    private long likes;
    private int status;

    public int canReward;

    static {
        // Keys are appended in increasing order, which lets SparseIntArray.append place each one
        // at the end instead of searching for its slot.
        sStampMapping = new SparseIntArray();
        sStampMapping.append(-1, R.string.topic_stamp_minus_1);
        sStampMapping.append(0, R.string.topic_stamp_0);
        sStampMapping.append(2, R.string.topic_stamp_2);
        sStampMapping.append(3, R.string.topic_stamp_3);
        // The channel check runs once, during class initialization, so a later change of channel
        // does not change the resources chosen here.
        sStampMapping.append(4, isEnglishTranslation() ? R.string.en_topic_stamp_4 : R.string.topic_stamp_4);
        sStampMapping.append(5, R.string.topic_stamp_5);
        sStampMapping.append(6, R.string.topic_stamp_6);
        sStampMapping.append(7, R.string.topic_stamp_7);
        sStampMapping.append(8, R.string.topic_stamp_8);
        sStampMapping.append(9, R.string.topic_stamp_9);
        sStampMapping.append(10, R.string.topic_stamp_10);

        sStampMapping.append(11, R.string.topic_stamp_11);
        sStampMapping.append(12, R.string.topic_stamp_12);

        sStampMapping.append(13, R.string.topic_stamp_13);
        sStampMapping.append(15, isEnglishTranslation() ? R.string.en_topic_stamp_13 : R.string.topic_stamp_15);
        sStampMapping.append(16, R.string.topic_stamp_16);
        sStampMapping.append(17, R.string.topic_stamp_17);
        sStampMapping.append(18, isEnglishTranslation() ? R.string.en_topic_stamp_18 : R.string.topic_stamp_18);
        sStampMapping.append(26, R.string.en_topic_stamp_26);
        sStampMapping.append(33, isEnglishTranslation() ? R.string.en_topic_stamp_33 : R.string.topic_stamp_33);
        sStampMapping.append(36, R.string.topic_stamp_36);
        sStampMapping.append(37, isEnglishTranslation() ? R.string.en_topic_stamp_37 : R.string.topic_stamp_37);
        sStampMapping.append(42, R.string.topic_stamp_42);
        sStampMapping.append(43, isEnglishTranslation() ? R.string.en_topic_stamp_43 : R.string.topic_stamp_43);
        sStampMapping.append(44, R.string.en_topic_stamp_44);
        sStampMapping.append(47, R.string.en_topic_stamp_47);
        sStampMapping.append(48, R.string.en_topic_stamp_48);
        sStampMapping.append(49, R.string.en_topic_stamp_49);
        sStampMapping.append(51, isEnglishTranslation() ? R.string.en_topic_stamp_51 : R.string.topic_stamp_51);
        sStampMapping.append(52, R.string.topic_stamp_52);

        sStampMapping.append(53, R.string.topic_stamp_53);
        sStampMapping.append(55, R.string.topic_stamp_55);
    }

    // 当前构建固定使用英文版角标
    private static boolean isEnglishTranslation() {
        return Util.isEnglishChannel();
    }

    public String getTid() {
        return this.tid;
    }

    public String getFid() {
        return fid;
    }

    public String getSortid() {
        return sortid;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getSummary() {
        // Removes every newline so the summary reads as one line. A null summary is returned as
        // null.
        return this.summary != null ? this.summary.replace("\n", "") : this.summary;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getAuthorid() {
        // Returns "" instead of null or empty, so callers can compare or concatenate the result
        // without a null check.
        return StringUtils.isEmpty(authorid) ? "" : authorid;
    }

    public long getDateline() {
        // Converts the stored seconds to milliseconds; for example, 1000 seconds becomes 1000000.
        return TimeUnit.SECONDS.toMillis(dateline);
    }

    public String getDatelineString(Context context) {
        long timeInMillis = TimeUnit.SECONDS.toMillis(dateline);
        return FormatUtil.formateRelativeTime(context, timeInMillis);
    }

    public long getLastpost() {
        return TimeUnit.SECONDS.toMillis(lastpost);
    }

    public String getLastpostString(Context context) {
        long timeInMillis = TimeUnit.SECONDS.toMillis(lastpost);
        return FormatUtil.formateRelativeTime(context, timeInMillis);
    }

    public long getViews() {
        return this.views;
    }

    public long getReplies() {
        return this.replies;
    }

    public int getStamp() {
        return this.stamp;
    }

    public String getGroupid() {
        return this.groupid;
    }

    public String getGrouptitle() {
        return this.grouptitle;
    }

    public String getFromClient() {
        return this.fromClient;
    }

    /**
     * Boxes the primitive likes field into a Long, so the result is never null.
     */
    public Long getLikes() {
        return this.likes;
    }

    public String getTopic() {
        return topic;
    }

    public Vote getVote() {
        return this.vote;
    }

    public Reward reward;

    public Reward getReward() {
        return reward;
    }

    public static class Reward {
        public String special;
        public int rewardprice;
    }

    public static String getStampString(Context context, int stamp) {
        Resources resources = context.getResources();
        // SparseIntArray.get returns 0 for an unmapped code, which is boxed here, and the check
        // below turns that into a null result. For example, code 4 yields the text of
        // topic_stamp_4 or en_topic_stamp_4, while code 14, which is not appended, yields null.
        Integer stampId = sStampMapping.get(stamp);
        if (stampId > 0) {
            return resources.getString(stampId);
        }
        return null;
    }
}
