/*
 * Lets the user set the start and end of the quiet period for push notifications, stored and read
 * through PushManager. onCreate copies the current start and end hour and minute into "_before"
 * keys of the accept_time preferences, defaulting to 22:00 and 08:00. init then fills both time
 * rows from PushManager, and tapping a row opens a 24-hour TimePickerDialog that writes the new
 * time back and refreshes the summary. On destroy, PushManager.updateSilentMode is called once to
 * apply the result.
 */
package com.miui.miuibbs;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import com.miui.miuibbs.myspace.MySpaceActivity;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.utility.PushManager;
import com.miui.miuibbs.widget.BasePreferenceFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SilentModeFragment extends BasePreferenceFragment {
    public static final String TAG = SilentModeFragment.class.getSimpleName();

    /**
     * Static, so they are shared by every instance. init must assign them before changeSummary
     * runs, or changeSummary will dereference null.
     */
    private static PreferenceScreen startScreen;
    private static PreferenceScreen endScreen;

    public static SilentModeFragment newInstance() {
        return new SilentModeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_silent_mode);
        // Snapshots the stored times before any edit, under separate keys. If nothing is stored
        // yet, the snapshot is 22:00 to 08:00.
        SharedPreferences sp = getActivity().getSharedPreferences("accept_time", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("start_hour_before", sp.getInt("start_hour", 22));
        editor.putInt("start_minute_before", sp.getInt("start_minute", 0));
        editor.putInt("end_hour_before", sp.getInt("end_hour", 8));
        editor.putInt("end_minute_before", sp.getInt("end_minute", 0));
        editor.apply();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MySpaceActivity)getActivity()).setLeftTitleStyle(R.string.setting_time_notify_title);
        // init needs the preference hierarchy loaded in onCreate and a live activity for
        // PushManager, so it runs here after the title is set. The cast requires the host to be a
        // MySpaceActivity.
        init();
    }

    private void init(){
        final PushManager pushManager = PushManager.getInstance(getActivity());

        final String key_start = "start_time";
        String key_end = "end_time";
        startScreen = (PreferenceScreen) findPreference(key_start);
        endScreen = (PreferenceScreen) findPreference(key_end);

        startScreen.setLayoutResource(R.layout.preference_start_time);
        endScreen.setLayoutResource(R.layout.preference_start_time);

        // Both rows start with the times PushManager already holds, formatted by changeSummary.
        Date st_date = pushManager.queryAcceptTime(key_start);
        Date end_date = pushManager.queryAcceptTime(key_end);

        changeSummary(key_start, st_date);
        changeSummary(key_end, end_date);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final PushManager pushManager = PushManager.getInstance(getActivity());
        String key = preference.getKey();
        if("start_time".equals(key)){
            Date st_date = pushManager.queryAcceptTime(key);
            // Index 0 is passed to the dialog as the hour and index 1 as the minute, so the picker
            // opens at the stored time.
            int[] st_time = FormatUtil.parseDate(st_date);
            TimePickerDialog.OnTimeSetListener st_listener =  new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute){
                    Date date = FormatUtil.parseDate(hourOfDay,minute);
                    pushManager.updateAcceptTime(date,"start_time");
                    changeSummary("start_time", date);
                }
            };
            // The final argument true selects the 24-hour picker, matching the HH:mm summary. The
            // chosen time is saved at once via updateAcceptTime under the same key.
            new TimePickerDialog(getActivity(), TimePickerDialog.THEME_HOLO_LIGHT, st_listener, st_time[0], st_time[1],true).show();
        }else if("end_time".equals(key)){
            Date end_date = pushManager.queryAcceptTime(key);
            int[] end_time = FormatUtil.parseDate(end_date);
            TimePickerDialog.OnTimeSetListener end_listener =  new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute){
                    Date date = FormatUtil.parseDate(hourOfDay,minute);
                    pushManager.updateAcceptTime(date,"end_time");
                    changeSummary("end_time", date);
                }
            };
            new TimePickerDialog(getActivity(), TimePickerDialog.THEME_HOLO_LIGHT, end_listener, end_time[0],end_time[1],true).show();
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Formats with HH:mm in the default locale, so 22 hours 5 minutes shows as "22:05". Keys other
     * than start_time and end_time are ignored.
     */
    private void changeSummary(String key, Date date) {
        String time;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        time = sdf.format(date);
        if ("start_time".equals(key)) {
            startScreen.setSummary(time);
        } else if ("end_time".equals(key)) {
            endScreen.setSummary(time);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        // Applies the edited window once, on leaving, rather than on every time change.
        PushManager.getInstance(getActivity()).updateSilentMode();
        super.onDestroy();
    }
}
