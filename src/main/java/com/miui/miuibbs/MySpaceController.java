/*
 * Declares the entry keys and the showEntry callback that a host activity implements so the
 * personal-space screen can ask it to open an entry.
 */
package com.miui.miuibbs;

public interface MySpaceController {
    public static final String CONVERSATION = "conversation";
    public static final String NOTIFICATION = "notification";
    public static final String MESSAGE_LIST = "message_list";
    public static final String SILENT_MODE = "silent_mode";
    public static final String SETTING = "setting";
    public static final String SUBSCRIBES_SETTING = "subscribes_setting";
    public void showEntry(String key, String info, String title);
}
