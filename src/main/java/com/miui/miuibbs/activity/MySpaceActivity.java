/*
 * Opens one "my space" screen per launch: onCreate matches the launching intent's data Uri against
 * the paths registered in sUriMatcher and swaps the matching fragment into R.id.content_pane.
 * showEntry, called through MySpaceController, builds such a Uri for an entry name and starts a
 * fresh instance of this activity, so every screen change goes through onCreate's dispatch. A
 * launch with no data, or by a user who is not logged in, shows the entry preference fragment
 * instead.
 */
package com.miui.miuibbs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.inputmethod.InputMethodManager;

import com.miui.enbbs.MySpaceEntryFragment;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.MyConversationFragment;
import com.miui.miuibbs.MyNotificationFragment;
import com.miui.miuibbs.MyPrivateMessageFragment;
import com.miui.miuibbs.MySettingFragment;
import com.miui.miuibbs.MySpaceController;
import com.miui.miuibbs.R;
import com.miui.miuibbs.SilentModeFragment;
import com.miui.miuibbs.SubscribesFragment;
import com.miui.miuibbs.api.Authority;
import com.miui.miuibbs.utility.Util;

public class MySpaceActivity extends SwipeBaseActivity implements MySpaceController {

    private static final String TAG = "MySpaceActivity";

    /**
     * Codes returned by sUriMatcher.match; onCreate maps each to one show method, and an
     * unregistered Uri yields UriMatcher.NO_MATCH, which falls to the switch default.
     */
    private static final int MESSAGE_ID = 0x01;
    private static final int PRIVATE_MESSAGE_ID = 0x02;
    private static final int PUBLIC_MESSAGE_ID = 0x03;
    private static final int PRIVATE_NOTIFICATION_ID = 0x04;
    private static final int PUBLIC_NOTIFICATION_ID = 0x05;
    private static final int SETTING_ID = 0x06;
    private static final int SILENT_MODE_ID = 0x07;
    private static final int SUBSCRIBES_ID = 0x08;

    /**
     * Each path is both registered with the matcher and used to build a Uri below, so a launch Uri
     * and its match code stay paired only because both use the same constant.
     */
    public static final String PATH_MESSAGE = "app/mySpace/message";
    public static final String PATH_PRIVATE_MESSAGE = "app/mySpace/privateMessage";
    public static final String PATH_PUBLIC_MESSAGE = "app/mySpace/publicMessage";
    public static final String PATH_PRIVATE_NOTIFICATION = "app/mySpace/privateNotification";
    public static final String PATH_PUBLIC_NOTIFICATION = "app/mySpace/publicNotification";
    public static final String PATH_SETTING = "app/mySpace/setting";
    public static final String PATH_SILENT_MODE = "app/mySpace/silentMode";
    public static final String PATH_SUBSCRIBES = "app/mySpace/subscribes";

    private static final UriMatcher sUriMatcher;

    static {
        // UriMatcher compares the authority and path segments and ignores the scheme, so the http
        // Uris built below match the entries added here.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(Authority.MIUI, PATH_MESSAGE, MESSAGE_ID);
        sUriMatcher.addURI(Authority.MIUI, PATH_PRIVATE_MESSAGE, PRIVATE_MESSAGE_ID);
        sUriMatcher.addURI(Authority.MIUI, PATH_PUBLIC_MESSAGE, PUBLIC_MESSAGE_ID);
        sUriMatcher.addURI(Authority.MIUI, PATH_PRIVATE_NOTIFICATION, PRIVATE_NOTIFICATION_ID);
        sUriMatcher.addURI(Authority.MIUI, PATH_PUBLIC_NOTIFICATION, PUBLIC_NOTIFICATION_ID);
        sUriMatcher.addURI(Authority.MIUI, PATH_SETTING, SETTING_ID);
        sUriMatcher.addURI(Authority.MIUI, PATH_SILENT_MODE, SILENT_MODE_ID);
        sUriMatcher.addURI(Authority.MIUI, PATH_SUBSCRIBES, SUBSCRIBES_ID);
    }

    /**
     * Uris that showEntry sets as intent data; for example sMessageUri has scheme http, authority
     * Authority.MIUI and path app/mySpace/message, which the matcher maps to MESSAGE_ID.
     */
    public static final Uri sMessageUri = new Uri.Builder()
            .scheme("http")
            .authority(Authority.MIUI)
            .path(PATH_MESSAGE)
            .build();

    public static final Uri sPrivateMessageUri = new Uri.Builder()
            .scheme("http")
            .authority(Authority.MIUI)
            .path(PATH_PRIVATE_MESSAGE)
            .build();

    public static final Uri sPublicMessageUri = new Uri.Builder()
            .scheme("http")
            .authority(Authority.MIUI)
            .path(PATH_PUBLIC_MESSAGE)
            .build();

    public static final Uri sPrivateNotificationUri = new Uri.Builder()
            .scheme("http")
            .authority(Authority.MIUI)
            .path(PATH_PRIVATE_NOTIFICATION)
            .build();

    public static final Uri sPublicNotificationUri = new Uri.Builder()
            .scheme("http")
            .authority(Authority.MIUI)
            .path(PATH_PUBLIC_NOTIFICATION)
            .build();

    public static final Uri sSettingUri = new Uri.Builder()
            .scheme("http")
            .authority(Authority.MIUI)
            .path(PATH_SETTING)
            .build();

    public static final Uri sSilentModeUri = new Uri.Builder()
            .scheme("http")
            .authority(Authority.MIUI)
            .path(PATH_SILENT_MODE)
            .build();

    public static final Uri sSubscribesUri = new Uri.Builder()
            .scheme("http")
            .authority(Authority.MIUI)
            .path(PATH_SUBSCRIBES)
            .build();

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide R.id.content_pane, the container that every show method and the
        // entry fragment replace.
        setContentView(R.layout.activity_content_pane);
        Intent intent = getIntent();
        Uri data = intent.getData();

        // Routing needs both a data Uri and a logged-in account; a logged-out user with a valid
        // Uri gets the entry fragment instead of the requested screen.
        if (data != null && BbsAccountManager.getInstance(this).isLogin()) {
            // A Uri that matches nothing hits the default and adds no fragment, leaving
            // content_pane as the layout defines it.
            switch (sUriMatcher.match(data)) {
                case MESSAGE_ID:
                    // The extras come from showEntry's "message_list" branch; if they were never
                    // put, getStringExtra returns null and that null goes to the fragment.
                    showMessage(intent.getStringExtra("toUid"), intent.getStringExtra("toUsername"));
                    break;
                case PRIVATE_MESSAGE_ID:
                    // The int picks the variant: the private paths pass 0 and the public paths
                    // pass 1, for both conversations and notifications.
                    showConversationList(0);
                    break;
                case PUBLIC_MESSAGE_ID:
                    showConversationList(1);
                    break;
                case PRIVATE_NOTIFICATION_ID:
                    showNotification(0);
                    break;
                case PUBLIC_NOTIFICATION_ID:
                    showNotification(1);
                    break;
                case SETTING_ID:
                    showSetting();
                    break;
                case SILENT_MODE_ID:
                    showSilentMode();
                    break;
                case SUBSCRIBES_ID:
                    showSubscribesSetting();
                    break;
                default:
                    break;
            }
        } else {
            // This build is the English channel, so the com.miui.enbbs entry fragment is always
            // the one used.
            PreferenceFragment fragment = Util.isEnglishChannel() ? MySpaceEntryFragment.newInstance()
                    : com.miui.miuibbs.MySpaceEntryFragment.newInstance();
            // commitAllowingStateLoss does not throw when the state has already been saved, but
            // the replacement can then be lost if the activity is restored.
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_pane, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Hides any open soft keyboard before the default back handling closes this screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        super.onBackPressed();
    }

    @Override
    public void showEntry(String entry, String toUid, String toUsername) {
        // The new activity re-enters onCreate with the Uri set here, so the screen opens only if
        // the user is still logged in there.
        Intent intent = new Intent(this, MySpaceActivity.class);
        // Only "message_list" carries the recipient extras; "conversation" and "notification"
        // always open the private variants, which map to type 0.
        if ("message_list".equals(entry)) {
            intent.setData(MySpaceActivity.sMessageUri)
                    .putExtra("toUid", toUid)
                    .putExtra("toUsername", toUsername);
        } else if ("conversation".equals(entry)) {
            intent.setData(MySpaceActivity.sPrivateMessageUri);
        } else if ("notification".equals(entry)) {
            intent.setData(MySpaceActivity.sPrivateNotificationUri);
        } else if ("setting".equals(entry)) {
            intent.setData(MySpaceActivity.sSettingUri);
        } else if ("silent_mode".equals(entry)) {
            intent.setData(MySpaceActivity.sSilentModeUri);
        } else if ("subscribes_setting".equals(entry)) {
            intent.setData(MySpaceActivity.sSubscribesUri);
        } else {
            // Any other name, null included since the equals calls are made on the literals,
            // throws before startActivity, so nothing is launched.
            throw new IllegalArgumentException("Illegal entry name for my space!");
        }
        startActivity(intent);
    }

    private void showMessage(String toUid, String toUsername) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane,
                        MyPrivateMessageFragment.newInstance(toUid, toUsername))
                .commitAllowingStateLoss();
    }

    /**
     * type is 0 for the private path and 1 for the public one, as chosen in onCreate.
     */
    private void showConversationList(int type) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, MyConversationFragment.newInstance(type))
                .commitAllowingStateLoss();
    }

    private void showNotification(int type) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, MyNotificationFragment.newInstance(type))
                .commitAllowingStateLoss();
    }

    private void showSetting() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, MySettingFragment.newInstance())
                .commitAllowingStateLoss();
    }

    private void showSilentMode() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, SilentModeFragment.newInstance())
                .commitAllowingStateLoss();
    }

    private void showSubscribesSetting(){
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, SubscribesFragment.newInstance())
                .commitAllowingStateLoss();
    }
}
