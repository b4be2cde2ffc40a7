/*
 * Shows the signed-in user's profile as a preference list and lets the user edit it, sending each
 * change to the server. The activity only hosts MyInfoFragment in its content pane. The fragment
 * fills the preferences from a MyInfo delivered by a loader, while an AsyncTask fetches the
 * account cookie in parallel. Edits from text dialogs, the gender list, the date picker and the
 * location screen each update the shown value and the shared mInfo, then call postResult, which
 * sends all editable fields in one cookie-carrying POST. Avatar changes take a separate path: the
 * picked image is uploaded by its own AsyncTask and the avatar is reloaded on success.
 */
package com.miui.miuibbs.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.miuibbs.BbsAccountManager;
import com.miui.miuibbs.BbsApplication;
import com.miui.miuibbs.R;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.provider.utility.MyInfoLoader;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.HttpUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.ImageValuePreference;
import com.miui.miuibbs.widget.ListValuePreference;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import miui.widget.ValuePreference;

/**
 * The page name for statistics comes from TAG; all profile logic lives in MyInfoFragment.
 */
public class MyInfoActivity extends SwipeBaseActivity {
    private static final String TAG = "MyInfoActivity";

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_pane);
        setTitle(getString(R.string.title_activity_my_info));
        // commitAllowingStateLoss lets the transaction go through even if the activity's state was
        // already saved, at the cost of that change not being kept in the saved state.
        getFragmentManager().beginTransaction().add(R.id.content_pane, new MyInfoFragment()).commitAllowingStateLoss();
    }

    /**
     * Loader callbacks drive the initial fill; the fragment also handles preference clicks, dialog
     * results and activity results for edits.
     */
    public static class MyInfoFragment extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Object> {
        public static final String TAG = MyInfoFragment.class.getSimpleName();

        /**
         * These keys must match the preference keys in R.xml.fragment_my_info, because
         * findPreference and setValue look preferences up by them.
         */
        private static final String KEY_AVATAR = "avatar";
        private static final String KEY_MI_ACCOUNT = "mi_account";
        private static final String KEY_USER_ID = "user_id";
        private static final String KEY_USER_NAME = "user_name";
        private static final String KEY_NAME = "name";
        private static final String KEY_GENDER = "gender";
        private static final String KEY_PHONE_NUMBER = "phone_number";
        private static final String KEY_QQ_NUMBER = "qq_number";
        private static final String KEY_BIRTH = "birth";
        private static final String KEY_LOCATION = "location";
        private static final String KEY_SIGNATURE = "signature";
        private static final String KEY_REGISTER_TIME = "register_time";
        private static final String KEY_GROUP = "group";
        private static final String KEY_POINTS = "points";

        /**
         * Loader id passed to initLoader and matched again in onCreateLoader and onLoadFinished.
         */
        private static final int MY_INFO_LOADER = 0;
        /**
         * Request code for SetLocationActivity; it must differ from IntentExtra.REQUEST_PICK_IMAGE
         * so onActivityResult can tell the two results apart.
         */
        private static final int REQUEST_SET_LOCATION = 1;

        private MyInfoLoader mMyInfoLoader;
        /**
         * Stays null until the loader delivers data; every edit path checks or relies on it, and
         * each edit changes this one object before it is posted whole.
         */
        private MyInfo mInfo;

        private ImageValuePreference mAvatar;
        private ValuePreference mName;
        private ListValuePreference mGender;
        private ValuePreference mPhoneNumber;
        private ValuePreference mQQNumber;
        private ValuePreference mBirthday;
        private ValuePreference mLocation;
        private ValuePreference mSignature;

        private RequestQueue queue;
        private LoadCookieTask mLoadCookieTask;
        /**
         * Null until LoadCookieTask finishes; while it is null, postResult sends nothing.
         */
        private Map<String,String> mCookie;

        /**
         * Set by showEditDialog and read by that dialog's OK listener, so only the field of the
         * most recently opened edit dialog is reachable.
         */
        private EditText mEditText;
        private AlertDialog mProgressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.fragment_my_info);
            queue = ((BbsApplication)getActivity().getApplicationContext()).getQueue();

            // Started here, before any edit can happen, because postResult needs the cookie.
            loadCookie();

            // The casts assume the XML declares each key with the matching preference class; a
            // mismatch fails here with ClassCastException, and a missing key leaves a null that
            // the setRightArrowRes calls below then hit.
            mAvatar = (ImageValuePreference) findPreference(KEY_AVATAR);
            mName = (ValuePreference) findPreference(KEY_NAME);
            mGender = (ListValuePreference) findPreference(KEY_GENDER);
            mPhoneNumber = (ValuePreference) findPreference(KEY_PHONE_NUMBER);
            mQQNumber = (ValuePreference) findPreference(KEY_QQ_NUMBER);
            mBirthday = (ValuePreference) findPreference(KEY_BIRTH);
            mLocation = (ValuePreference) findPreference(KEY_LOCATION);
            mSignature = (ValuePreference) findPreference(KEY_SIGNATURE);

            mAvatar.setRightArrowRes(R.drawable.arrow_right);
            mName.setRightArrowRes(R.drawable.arrow_right);
            mGender.setRightArrowRes(R.drawable.arrow_right);
            mPhoneNumber.setRightArrowRes(R.drawable.arrow_right);
            mQQNumber.setRightArrowRes(R.drawable.arrow_right);
            mBirthday.setRightArrowRes(R.drawable.arrow_right);
            mLocation.setRightArrowRes(R.drawable.arrow_right);
            mSignature.setRightArrowRes(R.drawable.arrow_right);

            // Gender is edited through this list listener rather than onPreferenceTreeClick. The
            // clicked position indexes both arrays, so entries (labels) and entryValues (numeric
            // codes) must line up: position 1 shows entries[1] and stores
            // Integer.valueOf(entryValues[1]). A non-numeric entry value would throw
            // NumberFormatException.
            mGender.setListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Clicks before the profile has loaded change nothing.
                    if (mInfo != null) {
                        mGender.setValue(mGender.getEntries()[position].toString());
                        mGender.getDialog().dismiss();
                        mInfo.setGender(Integer.valueOf(mGender.getEntryValues()[position].toString()));
                        postResult(mInfo);
                    }

                }
            });
        }

        @Override
        public void onResume(){
            super.onResume();
            MiStatInterface.recordPageStart(getActivity(), TAG);
        }

        @Override
        public void onPause(){
            super.onPause();
            MiStatInterface.recordPageEnd();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // initLoader reuses an existing loader with this id or calls onCreateLoader, which
            // builds a MyInfoLoader for MY_INFO_LOADER, so the cast holds.
            mMyInfoLoader = (MyInfoLoader) getLoaderManager()
                    .initLoader(MY_INFO_LOADER, null, this);
            mMyInfoLoader.remoteLoad();
        }

        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            Loader<Object> loader = null;
            switch (id) {
                case MY_INFO_LOADER:
                    loader = new MyInfoLoader(getActivity());
                    break;
            }
            // Any other id yields null.
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            switch (loader.getId()) {
                case MY_INFO_LOADER:
                    // Null data leaves mInfo and the screen unchanged, so if no earlier data
                    // arrived, clicks keep showing the fetch-error toast.
                    if (data != null) {
                        mInfo = (MyInfo) data;
                        updateInfo(mInfo);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {

        }


        private void updateInfo(MyInfo info) {
            // The Mi account name comes from the account manager, not from MyInfo.
            setValue(KEY_MI_ACCOUNT, BbsAccountManager.getInstance(getActivity()).getXiaomiAccount().name);
            setValue(KEY_USER_ID, info.getUid());
            setValue(KEY_USER_NAME, info.getUsername());
            setValue(KEY_NAME, info.getName());
            setValue(KEY_GENDER, getString(info.getGenderRes()));
            setValue(KEY_PHONE_NUMBER, info.getPhoneNumber());
            setValue(KEY_QQ_NUMBER, info.getQQNumber());
            // MyInfo stores the month 1-based, while the formatter takes the picker's 0-based
            // month, hence the -1: a stored month of 3 is passed as 2.
            setValue(KEY_BIRTH, FormatUtil.formatDateDisplay(info.getBirthYear(), info.getBirthMonth() - 1, info.getBirthDay()));
            setValue(KEY_LOCATION, FormatUtil.formatLocation(info.getResideProvince(), info.getResideCity(), info.getResideDist()));
            setValue(KEY_SIGNATURE, info.getSignature());
            setValue(KEY_REGISTER_TIME, info.getRegistTime());
            setValue(KEY_GROUP, info.getGroup());
            setValue(KEY_POINTS, info.getPoints());
            // The avatar is loaded with false here; after an upload it is reloaded with true.
            mAvatar.loadAvatar(info.getUid(), false);
        }

        /**
         * Every key passed in must belong to a ValuePreference. A null or empty value shows
         * R.string.my_info_default_value in place of a blank.
         */
        private void setValue(String key, String value) {
            ValuePreference valuePreference = (ValuePreference) findPreference(key);
            if (!TextUtils.isEmpty(value)) {
                valuePreference.setValue(value);
            } else {
                valuePreference.setValue(R.string.my_info_default_value);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Every branch needs mInfo, so until the profile loads, any click only shows the
            // fetch-error toast.
            if (mInfo != null) {
                if (KEY_NAME.equals(preference.getKey())) {
                    // Each text editor follows the same pattern: prefill with the current value or
                    // "", validate on OK, then update the preference, copy the text into mInfo,
                    // post the whole profile and dismiss. Dismiss is called only when validation
                    // passes.
                    showEditDialog(R.string.title_dialog_set_name,
                            !TextUtils.isEmpty(mInfo.getName()) ? mInfo.getName() : "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The -1 and 12 are passed to UiUtil.ensureTextField, which decides
                            // validity; the QQ and signature editors pass 14 and 40 in the same
                            // position.
                            boolean valid = UiUtil.ensureTextField(mEditText, R.string.title_my_info_name, -1, 12);
                            if (valid) {
                                String name = mEditText.getText().toString();
                                mName.setValue(name);
                                mInfo.setName(name);
                                postResult(mInfo);
                                dialog.dismiss();
                            }
                        }
                    });
                    return true;
                } else if (KEY_PHONE_NUMBER.equals(preference.getKey())) {
                    showEditDialog(R.string.title_dialog_set_mobile,
                            !TextUtils.isEmpty(mInfo.getPhoneNumber()) ? mInfo.getPhoneNumber() : "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean valid = UiUtil.ensureTextField(mEditText, R.string.title_my_info_phoneNumber);
                            if (valid) {
                                String PhoneNumber = mEditText.getText().toString();
                                // A phone number gets a second check: text that passes
                                // ensureTextField but fails Util.isMobileNum shows a toast, and
                                // dismiss is not called.
                                if (Util.isMobileNum(PhoneNumber)) {
                                    mPhoneNumber.setValue(PhoneNumber);
                                    mInfo.setPhoneNumber(PhoneNumber);
                                    postResult(mInfo);
                                    dialog.dismiss();
                                } else {
                                    UiUtil.showToast(getActivity(), getString(R.string.invalid_phone_number));
                                }
                            }
                        }
                    });
                    return true;
                } else if (KEY_QQ_NUMBER.equals(preference.getKey())) {
                    showEditDialog(R.string.title_dialog_set_qq,
                            !TextUtils.isEmpty(mInfo.getQQNumber()) ? mInfo.getQQNumber() : "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean valid = UiUtil.ensureTextField(mEditText, R.string.title_my_info_qqNumber, -1, 14);
                            if (valid) {
                                String qq = mEditText.getText().toString();
                                mQQNumber.setValue(qq);
                                mInfo.setQQNumber(qq);
                                postResult(mInfo);
                                dialog.dismiss();
                            }
                        }
                    });
                    return true;
                } else if (KEY_BIRTH.equals(preference.getKey())) {
                    // The birth and location editors deliver their results later, from the date
                    // picker callback and from onActivityResult.
                    showBirthPickerDialog();
                } else if (KEY_LOCATION.equals(preference.getKey())) {
                    // The chosen area comes back in onActivityResult under REQUEST_SET_LOCATION.
                    startActivityForResult(new Intent(getActivity(), SetLocationActivity.class), REQUEST_SET_LOCATION);
                    return true;
                } else if (KEY_SIGNATURE.equals(preference.getKey())) {
                    showEditDialog(R.string.title_dialog_set_signature,
                            !TextUtils.isEmpty(mInfo.getSignature()) ? mInfo.getSignature() : "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean valid = UiUtil.ensureTextField(mEditText, R.string.title_my_info_signature, -1, 40);
                            if (valid) {
                                String signature = mEditText.getText().toString();
                                mSignature.setValue(signature);
                                mInfo.setSignature(signature);
                                postResult(mInfo);
                                dialog.dismiss();
                            }
                        }
                    });
                } else if (KEY_AVATAR.equals(preference.getKey())) {
                    // request code 17: image picked for the avatar
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The picked image's URI arrives in onActivityResult, which starts the upload.
                    startActivityForResult(intent, IntentExtra.REQUEST_PICK_IMAGE);
                }
            } else {
                UiUtil.showToast(getActivity(), R.string.error_fetch_userInfo);
            }

            // Branches that did not return true above fall through to the framework's default
            // handling.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Builds a fresh dialog on each call and replaces mEditText, so the listener passed in
         * reads the field of this dialog only while it is the latest one. The cursor is placed
         * after the prefilled text.
         */
        private void showEditDialog(int titleRes, String originText, DialogInterface.OnClickListener listener) {
            View mDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.my_info_set_dialog, null);
            mEditText = (EditText) mDialogView.findViewById(android.R.id.message);
            if (originText != null) {
                mEditText.setText(originText);
                mEditText.setSelection(originText.length());
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(titleRes)
                    .setView(mDialogView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .show();
        }

        private void showBirthPickerDialog() {
            // With no stored birth date, the picker opens on the current date.
            Date date = mInfo.getBirth();
            if (date == null) {
                date = new Date();
            }
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mBirthday.setValue(FormatUtil.formatDateDisplay(year, monthOfYear, dayOfMonth));
                    mInfo.setBirthYear(year);
                    // The picker's month is 0-based while MyInfo stores it 1-based: picking March
                    // gives monthOfYear 2, which is stored as 3.
                    mInfo.setBirthMonth(monthOfYear + 1);
                    mInfo.setBirthDay(dayOfMonth);
                    postResult(mInfo);
                }
            }, date.getYear() + 1900, date.getMonth(), date.getDate());
            dialog.show();
        }

        /**
         * Inflates the upload layout as the dialog's view; the network callbacks later call
         * dismiss on mProgressDialog.
         */
        private void showProgressDialog() {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.upload_dialog_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            mProgressDialog = builder.create();
            builder.setView(view);
            builder.show();
        }

        /**
         * Handles the POST reply by parsing the body as a BaseResponse; a failure flag dismisses
         * and then shows a toast, and JSON parse errors are only logged.
         */
        private Response.Listener<String> mPostResultResponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        Gson gson = new Gson();
                        BaseResponse response = gson.fromJson(s, BaseResponse.class);
                        if (response.isSuccess()) {
                            mProgressDialog.dismiss();
                        } else {
                            mProgressDialog.dismiss();
                            UiUtil.showToast(getActivity(), getString(R.string.message_modify_my_info_failed));
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        /**
         * Volley delivers network and HTTP errors here instead of to the response listener.
         */
        private Response.ErrorListener mPostErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mProgressDialog.dismiss();
                UiUtil.showToast(getActivity(), getString(R.string.message_modify_my_info_failed));
            }
        };

        /**
         * Sends every editable field at once, not just the changed one, so each request carries
         * the full current profile. Birth parts go as numbers and sex as the numeric gender code.
         * With no cookie yet, nothing is queued and no progress dialog appears, though the
         * preference already shows the new value.
         */
        private void postResult(MyInfo info) {
            if (mCookie != null) {
                Map<String, String> params = UriUtil.queryBuilder()
                        .put("birthYear", String.valueOf(info.getBirthYear()))
                        .put("birthMonth", String.valueOf(info.getBirthMonth()))
                        .put("birthDay", String.valueOf(info.getBirthDay()))
                        .put("resideProvince", info.getResideProvince())
                        .put("resideCity", info.getResideCity())
                        .put("resideDist", info.getResideDist())
                        .put("name", info.getName())
                        .put("sex", String.valueOf(info.getGender()))
                        .put("phoneNumber", info.getPhoneNumber())
                        .put("qqNumber", info.getQQNumber())
                        .put("signature", info.getSignature())
                        .build();
                String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_MY_INFO)).toString();
                queue.add(new CookieRequest(Request.Method.POST, url, params, mCookie, mPostResultResponseListener, mPostErrorListener));
                showProgressDialog();
            }
        }


        /**
         * Reads the account cookie off the main thread.
         */
        private class LoadCookieTask extends AsyncTask<Void, Void, Object> {
            @Override
            protected Object doInBackground(Void... voids) {
                return BbsAccountManager.getInstance(getActivity()).getAccountCookie();
            }

            @Override
            protected void onPostExecute(Object o) {
                // The result is dropped if the task was cancelled or the activity is gone, which
                // leaves mCookie null.
                if (!isCancelled() && Util.isActivityAvailable(getActivity())) {
                    mCookie = (Map<String,String>) o;
                }
            }
        }

        private void loadCookie() {
            // A new task starts only when none exists or the previous one was cancelled or has
            // finished, so repeated calls do not run two fetches at once.
            if (mLoadCookieTask == null || mLoadCookieTask.isCancelled() || mLoadCookieTask.getStatus() == AsyncTask.Status.FINISHED) {
                mLoadCookieTask = new LoadCookieTask();
                mLoadCookieTask.execute();
            }
        }

        private void requestUploadAvatar(Uri file) {
            showProgressDialog();
            UploadAvatarTask mUploadAvatarTask = new UploadAvatarTask();
            mUploadAvatarTask.execute(file);
        }

        /**
         * Uploads the picked image as a file in the background and handles the reply on the main
         * thread.
         */
        private class UploadAvatarTask extends AsyncTask<Uri, Void, String> {
            /**
             * The upload URL is built when the task is constructed, on the main thread, before
             * execute runs.
             */
            final String uploadUrl = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_UPLOAD_AVATAR)).toString();
            @Override
            protected String doInBackground(Uri... uri) {
                String result = null;
                try {
                    // An IOException leaves the result null, and onPostExecute then closes the
                    // progress dialog and reports the failure.
                    result = HttpUtil.postAsFile(getActivity(), uploadUrl, uri[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        Gson gson = new Gson();
                        BaseResponse response = gson.fromJson(s, BaseResponse.class);
                        // On success the avatar is reloaded with true as the second argument,
                        // unlike the false used in updateInfo.
                        if (response.isSuccess()){
                            mAvatar.loadAvatar(mInfo.getUid(), true);
                            mProgressDialog.dismiss();
                        } else {
                            mProgressDialog.dismiss();
                            UiUtil.showToast(getActivity(), getString(R.string.message_modify_my_info_failed));
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    mProgressDialog.dismiss();
                    UiUtil.showToast(getActivity(), getString(R.string.message_modify_my_info_failed));
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Both request codes are handled here; any other code goes to the default
            // implementation.
            switch (requestCode) {
                case IntentExtra.REQUEST_PICK_IMAGE:
                    // A cancelled pick or a null URI does nothing.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Uri mImageUri = data.getData();
                        if (mImageUri != null) {
                            requestUploadAvatar(mImageUri);
                        }
                    }
                    break;
                case REQUEST_SET_LOCATION:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // The location screen must return a list with at least three entries, read
                        // in order as province, city and district; a shorter list throws
                        // IndexOutOfBoundsException.
                        ArrayList<String> area = data.getStringArrayListExtra("locationResult");
                        String povince = area.get(0);
                        String city = area.get(1);
                        String dist = area.get(2);
                        mLocation.setValue(FormatUtil.formatLocation(povince, city, dist));
                        mInfo.setResideProvince(povince);
                        mInfo.setResideCity(city);
                        mInfo.setResideDist(dist);
                        // As with the other edits, the preference and mInfo change before the
                        // server replies.
                        postResult(mInfo);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
