/*
 * Converts a topic author between field values, a JSONObject and its packed string. The group is
 * written as a nested object that holds only the group's name, under the same name key the user
 * uses, and it is rebuilt from that name when read back; packUser and parseUserInfo are inverses.
 */
package com.miui.miuibbs.provider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The author shown on a topic: avatar URL, group, uid and name. The packed form uses the same keys
 * as the server JSON, with the group as a nested object.
 */
public class UserInfo {
    public static final String AVATAR = "avatar";
    public static final String GROUP = "group";
    public static final String ID = "id";
    public static final String NAME = "name";

    private String avatar;
    private Group group;
    private String id;
    private String name;

    /**
     * Builds the author from fields that come from somewhere other than JSON; toJson copes with a
     * null group.
     */
    public UserInfo(String avatar, Group group, String id, String name) {
        this.avatar = avatar;
        this.group = group;
        this.id = id;
        this.name = name;
    }

    public UserInfo(JSONObject json) {
        // toJson drops null fields, so a missing key reads back as null.
        avatar = json.optString(AVATAR, null);
        JSONObject groupJson = json.optJSONObject(GROUP);
        // A group key that holds a non-object value counts as no group, since optJSONObject
        // returns null for it.
        group = groupJson == null ? null : new Group(groupJson.optString(NAME, null));
        id = json.optString(ID, null);
        name = json.optString(NAME, null);
    }

    public String getAvatar() {
        return avatar;
    }

    public Group getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static String packUser(UserInfo user) throws JSONException {
        // Null maps to null in both directions, as for FirstPost.
        return user == null ? null : user.toJson().toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(AVATAR, avatar);
        // A group named Admin packs as {"group":{"name":"Admin"}}, beside the user's own name key
        // at the top level.
        json.put(GROUP, group == null ? null : new JSONObject().put(NAME, group.getName()));
        json.put(ID, id);
        json.put(NAME, name);
        return json;
    }

    public static UserInfo parseUserInfo(String user) throws JSONException {
        return user == null ? null : new UserInfo(new JSONObject(user));
    }
}
