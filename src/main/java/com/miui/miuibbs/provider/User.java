/*
 * Holds a user's ID and three avatar URLs, and maps group IDs to badge colours and roles. The
 * group tables are picked once, at class load, by Util.isEnglishChannel(), and every lookup is a
 * binary search over them. JSON stores only the ID and the big avatar; the middle and small URLs
 * are derived again each time a User is constructed.
 */
package com.miui.miuibbs.provider;

import com.miui.miuibbs.R;
import com.miui.miuibbs.utility.Util;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    // 管理员分组 ID，需保持升序以便二分查找
    public static final int[] sManagerGroup = Util.isEnglishChannel()
            ? new int[] {
            1, 2,
            38, 53,
            55
            }
            : new int[] {
            1, 2,
            17, 18, 19,
            34,
            47,
            51,
            62, 66
    };

    // 高级用户分组 ID，需保持升序以便二分查找
    private static final int[] sPremiumGroup = Util.isEnglishChannel()
            ? new int[] {
            3, 16, 35, 36, 37,
            39, 43, 44, 56, 58,
            62, 63, 64,
            69, 70,
            78, 79, 81, 82, 83, 84, 85, 86,
            88,90,91,92
    } : new int[]{
            3, 16, 29,
            35, 36, 37,
            38, 39, 42, 44, 46, 48, 49, 54, 55,
            56, 57, 59, 60, 64, 71
    };

    // 测试分组 ID，需保持升序以便二分查找
    private static final int[] sTestGroup = new int[] {
            1,
            34,
            51,
            63
    };

    public final String uid;

    public final String avatar_big;

    public final String avatar_middle;

    public final String avatar_small;

    public static final String UID = "uid";

    public static final String AVATAR = "avatar";

    public User(String inUid, String inAvatar) {
        uid = inUid;
        avatar_big = inAvatar;
        // String.replace swaps every occurrence of big. For example, .../avatar_big.jpg gives
        // .../avatar_middle.jpg. A URL without big yields the same URL for all three sizes.
        avatar_middle = avatar_big.replace("big", "middle");
        avatar_small = avatar_big.replace("big", "small");
    }

    public User(JSONObject json) throws JSONException {
        uid = json.getString(UID);
        avatar_big = json.getString(AVATAR);
        avatar_middle = avatar_big.replace("big", "middle");
        avatar_small = avatar_big.replace("big", "small");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(UID, uid);
        json.put(AVATAR, avatar_big);
        return  json;
    }

    public static int getGroupBgColorRes(int groupId) {
        // Manager groups are checked first. For example, group 3 is premium in either channel and
        // gets green, while an unlisted ID gets transparent.
        if (Arrays.binarySearch(sManagerGroup, groupId ) >= 0) {
            return R.color.color_red;
        } else if (Arrays.binarySearch(sPremiumGroup, groupId) >= 0) {
            return R.color.color_green;
        } else {
            return R.color.color_transparent;
        }
    }

    public static int getGroupTextColorRes(int groupId) {
        // White text is used exactly when the background colour chosen above is red or green.
        return  isAdvancedGroup(groupId) ? R.color.color_white : R.color.topic_secondary_text;
    }

    public static boolean isTestGroup(int groupId) {
        // The test table is the same for both channels.
        return Arrays.binarySearch(sTestGroup, groupId) >= 0;
    }

    public static boolean isAdvancedGroup(int groupId) {
        return Arrays.binarySearch(sManagerGroup, groupId) >= 0 || Arrays.binarySearch(sPremiumGroup, groupId) >= 0;
    }
}
