/*
 * Holds one item returned by the message interface: id, url, msg and type. It also defines the
 * type strings for notifications and messages, and the push key names and ids.
 */
package com.miui.miuibbs.provider;

/**
 * 消息接口返回的数据结构
 */
public class Response {
    public static final String MY_NOTIFICATION_TYPE_PRIVATE = "notice";
    public static final String MY_NOTIFICATION_TYPE_PUBLIC = "system";
    public static final String MY_MESSAGE_TYPE_PRIVATE = "pm";
    public static final String MY_MESSAGE_TYPE_PUBLIC = "grouppm";

    public static final String PUSH_NOTIFICATION_TYPE = "notify_type";
    public static final String PUSH_MESSAGE_TYPE = "message_type";
    /**
     * Three distinct int ids, 1 to 3, one for each push kind named below: url, message and
     * notification.
     */
    public static final int PUSH_URL_ID = 1;
    public static final int PUSH_MESSAGE_ID = 2;
    public static final int PUSH_NOTIFICATION_ID = 3;

    private String id;
    private String url;
    private String msg;
    private String type;

    public String getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getType() {
        return this.type;
    }
}
