/*
 * Names the entries that MySpaceActivity.showEntry accepts; arg1 and arg2 are read only for
 * MESSAGE_LIST, as the toUid and toUsername extras, and unknown names throw.
 */
package com.miui.miuibbs.myspace;

public interface MySpaceController {

    public static final String MESSAGE_LIST = "message_list";

    public static final String CONVERSATION = "conversation";

    public static final String NOTIFICATION = "notification";

    public static final String SETTING = "setting";

    public static final String SILENT_MODE = "silent_mode";

    public static final String SUBSCRIBES_SETTING = "subscribes_setting";

    public void showEntry(String entry, String arg1, String arg2);

}
