/*
 * Shows the signed-in user's profile as a preference screen and sends each edit back to the
 * server. The activity only hosts MyInfoFragment, which loads a MyInfo through a loader and copies
 * its fields into value preferences. Each edit dialog, picker or list choice changes the shared
 * mInfo and the shown value, then posts the profile with the session cookie. The cookie arrives
 * from an async task started in onCreate, and edits made before it arrives are not sent. Location
 * picking and image picking return through onActivityResult, and the picked avatar is uploaded on
 * a background task.
 */
package com.miui.miuibbs.myspace;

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
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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
import com.miui.miuibbs.activity.SwipeBaseActivity;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.BaseResponse;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.provider.utility.CookieRequest;
import com.miui.miuibbs.provider.utility.MyInfoLoader;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.HttpUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.miui.miuibbs.utility.IntentExtra;
import com.miui.miuibbs.utility.LoadCookieAsyncTask;
import com.miui.miuibbs.utility.Util;
import com.miui.miuibbs.widget.AlertDialog;
import com.miui.miuibbs.widget.BasePreferenceFragment;
import com.miui.miuibbs.widget.DatePickerWithoutYear;
import com.miui.miuibbs.widget.ImageValuePreference;
import com.miui.miuibbs.widget.ListValuePreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import miui.widget.ValuePreference;

/**
 * Activity shell for the profile screen: it sets the shared content-pane layout and a title, then
 * puts MyInfoFragment into the pane.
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
        setLeftTitleStyle(R.string.title_activity_my_info);
        // The fragment is added with replace, so the content pane holds only this fragment;
        // commitAllowingStateLoss lets the commit go ahead even if the activity state has already
        // been saved.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_pane, new MyInfoFragment()).commitAllowingStateLoss();
    }

    /**
     * Preference fragment that owns the editable profile: it reads MyInfo from MY_INFO_LOADER,
     * renders it with setValue, and turns each preference click into an edit whose result
     * postResult sends with the cookie from loadCookie.
     */
    public static class MyInfoFragment extends BasePreferenceFragment implements LoaderManager.LoaderCallbacks<Object> {
        public static final String TAG = MyInfoFragment.class.getSimpleName();
        /**
         * Null until onLoadFinished delivers data; the click handler, the gender listener and
         * postResult all read or change this one object, so edits build on each other.
         */
        private MyInfo mInfo;
        private static final int MY_INFO_LOADER = 0;
        private MyInfoLoader mMyInfoLoader;

        /**
         * Request code for SetLocationActivity, matched in onActivityResult to read the chosen
         * location.
         */
        private static final int REQUEST_SET_LOCATION = 1;

        /**
         * Keys must match the keys in R.xml.fragment_my_info, because setValue and
         * onPreferenceTreeClick find preferences by these strings.
         */
        private static final String KEY_USER_ID = "user_id";
        private static final String KEY_USER_NAME = "user_name";
        private static final String KEY_AVATAR = "avatar";
        private static final String KEY_NAME = "name";
        private static final String KEY_BIRTH = "birth";
        private static final String KEY_RESIDENCE = "residence";
        private static final String KEY_CITY = "city";
        private static final String KEY_NATIONALITY = "nationality";
        private static final String KEY_GENDER = "gender";
        private static final String KEY_MI_ACCOUNT = "mi_account";
        private static final String KEY_QQ_NUMBER = "qq_number";
        private static final String KEY_PHONE_NUMBER = "phone_number";
        private static final String KEY_LOCATION = "location";
        private static final String KEY_SIGNATURE = "signature";
        private static final String KEY_REGISTER_TIME = "register_time";
        private static final String KEY_GROUP = "group";
        private static final String KEY_POINTS = "points";
        private static final String KEY_ONLINE_TIME = "online_time";
        private static final String KEY_USER_INFO = "user_info";

        private ImageValuePreference mAvatar;
        private ValuePreference mName;
        private ListValuePreference mGender;
        private ValuePreference mBirthday;
        private ValuePreference mLocation;
        private ValuePreference mSignature;
        private PreferenceCategory mUserInfo;
        private ValuePreference mQQNumber;
        private ValuePreference mPhoneNumber;
        private ValuePreference mResidence;
        private ValuePreference mCity;
        private ValuePreference mNationality;
        /**
         * Shared request queue taken from the application object, so profile posts use the same
         * queue as the rest of the app.
         */
        private RequestQueue queue;
        /**
         * Set by showProgressDialog and dismissed by the post listeners and by
         * UploadAvatarTask.onPostExecute.
         */
        private AlertDialog mProgressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference hierarchy must be inflated here before any findPreference call below,
            // or those lookups find nothing.
            addPreferencesFromResource(R.xml.fragment_my_info);
            queue = ((BbsApplication) getActivity().getApplicationContext()).getQueue();
            // Cookie loading starts as early as possible because postResult sends nothing until
            // mCookie is set.
            loadCookie();
            mAvatar = (ImageValuePreference) findPreference("avatar");
            mName = (ValuePreference) findPreference("name");
            mGender = (ListValuePreference) findPreference("gender");
            mPhoneNumber = (ValuePreference) findPreference(KEY_PHONE_NUMBER);
            mQQNumber = (ValuePreference) findPreference(KEY_QQ_NUMBER);
            mBirthday = (ValuePreference) findPreference("birth");
            mLocation = (ValuePreference) findPreference("location");
            mSignature = (ValuePreference) findPreference("signature");
            mUserInfo = (PreferenceCategory) findPreference("user_info");
            mResidence = (ValuePreference) findPreference(KEY_RESIDENCE);
            mCity = (ValuePreference) findPreference(KEY_CITY);
            mNationality = (ValuePreference) findPreference(KEY_NATIONALITY);
            // English build: residence, city and nationality replace QQ number and location
            if (Util.isEnglishChannel()) {
                mUserInfo.removePreference(mQQNumber);
                mUserInfo.removePreference(mLocation);
            } else {
                mUserInfo.removePreference(mResidence);
                mUserInfo.removePreference(mCity);
                mUserInfo.removePreference(mNationality);
            }
            // Arrows are set on every field, including the ones just removed from the category for
            // this channel; those fields still exist as objects.
            mAvatar.setRightArrowRes(R.drawable.arrow_right);
            mName.setRightArrowRes(R.drawable.arrow_right);
            mGender.setRightArrowRes(R.drawable.arrow_right);
            mPhoneNumber.setRightArrowRes(R.drawable.arrow_right);
            mQQNumber.setRightArrowRes(R.drawable.arrow_right);
            mBirthday.setRightArrowRes(R.drawable.arrow_right);
            mResidence.setRightArrowRes(R.drawable.arrow_right);
            mCity.setRightArrowRes(R.drawable.arrow_right);
            mNationality.setRightArrowRes(R.drawable.arrow_right);
            mLocation.setRightArrowRes(R.drawable.arrow_right);
            mSignature.setRightArrowRes(R.drawable.arrow_right);
            // Gender uses a list dialog instead of a text dialog: the tapped position indexes the
            // entries and entry values arrays in parallel, so the entry label is shown and the
            // entry value at the same position is parsed to the int stored in mInfo. Taps before
            // the loader has delivered are ignored because mInfo is null.
            mGender.setListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mInfo != null) {
                        String genderName = mGender.getEntries()[position].toString();
                        mGender.setValue(genderName);
                        mGender.getDialog().dismiss();
                        mInfo.setGender(FormatUtil.parseInt
                                (mGender.getEntryValues()[position].toString()));
                        postResult(mInfo);
                    }
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Page timing is recorded between onResume and onPause, so each start call here is
            // paired with the end call below.
            BBSMiStatInterface.recordPageStart(getActivity(), TAG);
        }

        @Override
        public void onPause() {
            super.onPause();
            BBSMiStatInterface.recordPageEnd();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops any pending avatar load when the fragment is destroyed, so it does not finish
            // against a dead screen.
            mAvatar.cancelLoadAvatar();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // initLoader gives back the existing loader for MY_INFO_LOADER if one exists, else
            // calls onCreateLoader; the cast relies on onCreateLoader returning a MyInfoLoader for
            // this id.
            mMyInfoLoader = (MyInfoLoader) getLoaderManager().initLoader(MY_INFO_LOADER, null, this);
        }


        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            Loader<Object> loader;
            switch (id) {
                case MY_INFO_LOADER:
                    loader = new MyInfoLoader(getActivity());
                    break;
                default:
                    loader = null;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            switch (loader.getId()) {
                case MY_INFO_LOADER:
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

        /**
         * The parameter has the same name as the field and is the object onLoadFinished just
         * stored. The channel branch matches the removals in onCreate: setValue looks each key up
         * with findPreference, so only keys still on the screen for this channel are set.
         */
        private void updateInfo(MyInfo mInfo) {
            if (mInfo != null) {
                // The account name comes from the account manager rather than from MyInfo.
                setValue(KEY_MI_ACCOUNT, BbsAccountManager.getInstance(getActivity()).getXiaomiAccount().name);
                setValue(KEY_USER_ID, mInfo.getUid());
                setValue(KEY_USER_NAME, mInfo.getUsername());
                setValue(KEY_NAME, mInfo.getName());
                setValue(KEY_GENDER, getString(mInfo.getGenderRes()));
                setValue(KEY_PHONE_NUMBER, mInfo.getPhoneNumber());
                if (Util.isEnglishChannel()) {
                    setValue(KEY_RESIDENCE, mInfo.getResidence());
                    setValue(KEY_CITY, mInfo.getResideCity());
                    setValue(KEY_NATIONALITY, mInfo.getNationality());
                } else {
                    setValue(KEY_QQ_NUMBER, mInfo.getQQNumber());
                    setValue(KEY_LOCATION, FormatUtil.formatLocation(mInfo.getResideProvince(),
                            mInfo.getResideCity(), mInfo.getResideDist()));
                }
                // Only month and day are shown; the birth year is not displayed but is still sent
                // by postResult.
                setValue(KEY_BIRTH, FormatUtil.formatDateDisplay(mInfo.getBirthMonth(),
                        mInfo.getBirthDay()));
                setValue(KEY_SIGNATURE, mInfo.getSignature());
                setValue(KEY_REGISTER_TIME, mInfo.getRegistTime());
                setValue(KEY_GROUP, mInfo.getGroup());
                setValue(KEY_POINTS, mInfo.getPoints());
                // Online time is read as a field directly instead of through a getter.
                setValue(KEY_ONLINE_TIME, mInfo.onlineTime);
                mAvatar.loadAvatar(mInfo.getUid(), true);

            }
        }

        /**
         * Shows the value, or the default placeholder string when the value is null or empty. The
         * key must name a ValuePreference that is still on the screen, since the result of
         * findPreference is used without a null check.
         */
        private void setValue(String key, String value) {
            ValuePreference vp = (ValuePreference) findPreference(key);
            if (!TextUtils.isEmpty(value)) {
                vp.setValue(value);
            } else {
                vp.setValue(R.string.my_info_default_value);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            boolean handled = true;
            if (mInfo != null) {
                if (KEY_NAME.equals(preference.getKey())) {
                    // A missing name opens the dialog with an empty field.
                    String name = !TextUtils.isEmpty(mInfo.getName()) ? mInfo.getName() : "";
                    UiUtil.showEditTextDialog(getActivity(), R.string.title_dialog_set_name, name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText nameText = (EditText) ((AlertDialog) dialog).findById(android.R.id.input);
                            // The check gets the name title for its message, -1, and a limit of 50
                            // on the English channel or 12 otherwise; when it fails, the dialog is
                            // not dismissed, so the user can correct the text.
                            boolean ok = UiUtil.ensureTextField(nameText, R.string.title_my_info_name,
                                    -1, Util.isEnglishChannel() ? 50 : 12);
                            if (ok) {
                                String text = nameText.getText().toString();
                                // The shown value and mInfo change before the server answers; if
                                // the post fails, only a toast reports it and the local change
                                // stays.
                                mName.setValue(text);
                                mInfo.setName(text);
                                postResult(mInfo);
                                dialog.dismiss();
                            }
                        }
                    });
                } else if (KEY_PHONE_NUMBER.equals(preference.getKey())) {
                    String phone = !TextUtils.isEmpty(mInfo.getPhoneNumber()) ? mInfo.getPhoneNumber() : "";
                    UiUtil.showEditTextDialog(getActivity(), R.string.title_dialog_set_mobile, phone, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText phoneText = (EditText) ((AlertDialog) dialog).findById(android.R.id.input);
                            // On the English channel both the field check and the mobile-number
                            // check are skipped, so any text, even empty, is accepted and posted.
                            boolean ok = Util.isEnglishChannel() ||
                                    UiUtil.ensureTextField(phoneText, R.string.title_my_info_phoneNumber);
                            if (ok) {
                                String text = phoneText.getText().toString();
                                boolean legal = Util.isEnglishChannel() ||
                                        Util.isMobileNum(text);
                                if (legal) {
                                    mPhoneNumber.setValue(text);
                                    mInfo.setPhoneNumber(text);
                                    postResult(mInfo);
                                    dialog.dismiss();
                                } else {
                                    // An invalid number keeps the dialog open with its text, and
                                    // nothing is posted.
                                    UiUtil.showToast(R.string.invalid_phone_number);
                                }
                            }
                        }
                    });
                } else if (KEY_QQ_NUMBER.equals(preference.getKey())) {
                    String qqNumber = !TextUtils.isEmpty(mInfo.getQQNumber()) ? mInfo.getQQNumber() : "";
                    UiUtil.showEditTextDialog(getActivity(), R.string.title_dialog_set_qq, qqNumber, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText qqText = (EditText) ((AlertDialog) dialog).findById(android.R.id.input);
                            // Same pattern as the name dialog, with a limit of 14.
                            boolean ok = UiUtil.ensureTextField(qqText, R.string.title_my_info_qqNumber,
                                    -1, 14);
                            if (ok) {
                                String text = qqText.getText().toString();
                                mQQNumber.setValue(text);
                                mInfo.setQQNumber(text);
                                postResult(mInfo);
                                dialog.dismiss();
                            }
                        }
                    });
                } else if (KEY_BIRTH.equals(preference.getKey())) {
                    // The picker shows without blocking; the chosen date is handled in its
                    // listener in showBirthPickerDialog.
                    showBirthPickerDialog();
                    handled = super.onPreferenceTreeClick(preferenceScreen, preference);
                } else if (KEY_LOCATION.equals(preference.getKey())) {
                    // The chosen location returns in onActivityResult under REQUEST_SET_LOCATION,
                    // which sets province, city and district together.
                    startActivityForResult(new Intent(getActivity(), SetLocationActivity.class), REQUEST_SET_LOCATION);
                } else if (KEY_SIGNATURE.equals(preference.getKey())) {
                    String signature = !TextUtils.isEmpty(mInfo.getSignature()) ? mInfo.getSignature() : "";
                    UiUtil.showEditTextDialog(getActivity(), R.string.title_dialog_set_signature, signature,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText text = (EditText) ((AlertDialog) dialog).findById(android.R.id.input);
                                    boolean ok = UiUtil.ensureTextField(text, R.string.title_my_info_signature,
                                            -1, 40);
                                    if (ok) {
                                        String signature = text.getText().toString();
                                        mSignature.setValue(signature);
                                        mInfo.setSignature(signature);
                                        postResult(mInfo);
                                        dialog.dismiss();
                                    }
                                }
                            });
                    handled = super.onPreferenceTreeClick(preferenceScreen, preference);
                } else if (KEY_AVATAR.equals(preference.getKey())) {
                    // The picked image returns through onActivityResult, where its path becomes a
                    // file Uri and is uploaded.
                    ActionUtil.pickImage(this, 1);
                    handled = super.onPreferenceTreeClick(preferenceScreen, preference);
                } else if (KEY_RESIDENCE.equals(preference.getKey())) {
                    String value = !TextUtils.isEmpty(mInfo.getResidence()) ? mInfo.getResidence() : "";
                    UiUtil.showEditTextDialog(getActivity(), R.string.title_dialog_set_residence, value,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText text = (EditText) ((AlertDialog) dialog).findById(android.R.id.input);
                                    // Residence, city and nationality share this pattern: the
                                    // dialog title string is also the name for the check message,
                                    // and the limit is 100.
                                    boolean ok = UiUtil.ensureTextField(text, R.string.title_dialog_set_residence,
                                            -1, 100);
                                    if (ok) {
                                        String value = text.getText().toString();
                                        mResidence.setValue(value);
                                        mInfo.setResidence(value);
                                        postResult(mInfo);
                                        dialog.dismiss();
                                    }
                                }
                            });
                } else if (KEY_CITY.equals(preference.getKey())) {
                    // This writes resideCity, the same field that the location picker sets on the
                    // other channel.
                    String value = !TextUtils.isEmpty(mInfo.getResideCity()) ? mInfo.getResideCity() : "";
                    UiUtil.showEditTextDialog(getActivity(), R.string.title_dialog_set_city, value,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText text = (EditText) ((AlertDialog) dialog).findById(android.R.id.input);
                                    boolean ok = UiUtil.ensureTextField(text, R.string.title_dialog_set_city,
                                            -1, 100);
                                    if (ok) {
                                        String value = text.getText().toString();
                                        mCity.setValue(value);
                                        mInfo.setResideCity(value);
                                        postResult(mInfo);
                                        dialog.dismiss();
                                    }
                                }
                            });
                } else if (KEY_NATIONALITY.equals(preference.getKey())) {
                    String value = !TextUtils.isEmpty(mInfo.getNationality()) ? mInfo.getNationality() : "";
                    UiUtil.showEditTextDialog(getActivity(), R.string.title_dialog_set_nationality, value,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText text = (EditText) ((AlertDialog) dialog).findById(android.R.id.input);
                                    boolean ok = UiUtil.ensureTextField(text, R.string.title_dialog_set_nationality,
                                            -1, 100);
                                    if (ok) {
                                        String value = text.getText().toString();
                                        mNationality.setValue(value);
                                        mInfo.setNationality(value);
                                        postResult(mInfo);
                                        dialog.dismiss();
                                    }
                                }
                            });
                } else {
                    handled = super.onPreferenceTreeClick(preferenceScreen, preference);
                }
            } else {
                // Before the loader delivers there is no profile to edit, so the click only shows
                // an error toast.
                UiUtil.showToast(R.string.error_fetch_userInfo);
                handled = super.onPreferenceTreeClick(preferenceScreen, preference);
            }
            return handled;
        }


        private void showBirthPickerDialog() {
            // With no stored birth date the picker starts at the current date.
            Date birth = mInfo.getBirth();
            if (birth == null) {
                birth = new Date();
            }
            DatePickerWithoutYear datePickerDialog = new DatePickerWithoutYear(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT,
                    birth, new DatePickerWithoutYear.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePickerWithoutYear view, int month, int dayOfMonth) {
                    // Each date the listener receives updates the shown value and mInfo and posts
                    // at once; no separate confirm step is handled here.
                    mBirthday.setValue(FormatUtil.formatDateDisplay(month, dayOfMonth));
                    mInfo.setBirthMonth(month);
                    mInfo.setBirthDay(dayOfMonth);
                    postResult(mInfo);
                }
            });
            datePickerDialog.show();
        }

        private void showProgressDialog() {
            // The inflated layout becomes the content of the progress dialog.
            View dialogContentView = LayoutInflater.from(getActivity()).inflate(R.layout.upload_dialog_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            mProgressDialog = builder.create();
            builder.setView(dialogContentView);
            builder.show();
        }

        private void postResult(MyInfo info) {
            // Without a cookie nothing is sent and no progress dialog appears, yet the shown value
            // and mInfo keep the edit.
            if (mCookie != null) {
                // The payload is built from all of mInfo, so each edit sends every listed field,
                // not only the changed one. On the English channel resideProvince carries the
                // residence text; birthYear is sent unchanged because no editor here sets it.
                Map<String, String> payload = UriUtil.queryBuilder().put("birthYear",
                        String.valueOf(info.getBirthYear()))
                        .put("birthMonth", String.valueOf(info.getBirthMonth()))
                        .put("birthDay", String.valueOf(info.getBirthDay()))
                        .put("resideProvince", Util.isEnglishChannel() ?
                                info.getResidence() : info.getResideProvince())
                        .put("resideCity", info.getResideCity())
                        .put("resideDist", info.getResideDist())
                        .put("nationality", info.getNationality())
                        .put("name", info.getName())
                        .put("sex", String.valueOf(info.getGender()))
                        .put("phoneNumber", info.getPhoneNumber())
                        .put("qqNumber", info.getQQNumber())
                        .put("signature", info.getSignature())
                        .build();
                // The endpoint comes from the API path table under Path.KEY_MY_INFO.
                String url = UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_MY_INFO)).toString();
                queue.add(new CookieRequest(Request.Method.POST, url, payload, mCookie,
                        mPostResultResponseListener, mPostErrorListener));
                // The dialog is shown after the request is queued; both listeners below dismiss it
                // when the request ends.
                showProgressDialog();
            }
        }

        /**
         * Handles the POST reply. An empty body is taken as done with no message; a body whose
         * parsed BaseResponse is not a success shows the failure toast; JSON that cannot be parsed
         * is only logged.
         */
        private Response.Listener<String> mPostResultResponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProgressDialog.dismiss();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        Gson gson = new Gson();
                        BaseResponse resp = gson.fromJson(response, BaseResponse.class);
                        if (!resp.isSuccess()) {
                            UiUtil.showToast(R.string.message_modify_my_info_failed);
                        }
                    } catch (JsonParseException je) {
                        je.printStackTrace();
                    }
                }
            }
        };

        /**
         * Any network or HTTP error from the queue closes the dialog and shows the same failure
         * toast as an unsuccessful reply.
         */
        private Response.ErrorListener mPostErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressDialog.dismiss();
                UiUtil.showToast(R.string.message_modify_my_info_failed);
            }
        };

        /**
         * Stays null until the cookie task finishes; postResult checks it before each send.
         */
        private Map<String, String> mCookie;
        private LoadCookieAsyncTask mLoadCookieTask;

        private void loadCookie() {
            // A new task starts only when Util.isAsyncTaskAvailable reports false for the current
            // one, so repeated calls do not run two loads at once.
            if (!Util.isAsyncTaskAvailable(mLoadCookieTask)) {
                mLoadCookieTask = new LoadCookieAsyncTask() {
                    @Override
                    protected void onPostExecute(Object o) {
                        // The result is kept only if the task was not cancelled and the activity
                        // is still available, so a late result does not land on a finished screen.
                        if (!isCancelled())
                            if (Util.isActivityAvailable(getActivity()))
                                mCookie = (Map<String, String>) o;
                    }
                };
                mLoadCookieTask.execute(getActivity());

            }
        }

        /**
         * Uploads the picked image off the main thread and reloads the avatar when the server
         * reports success. The upload URL is built once, when the task object is created.
         */
        private class UploadAvatarTask extends AsyncTask<Uri, Void, String> {
            final String uploadUrl = UriUtil.buildUri(ApiManager.getInstance().
                    getPath(Path.KEY_UPLOAD_AVATAR)).toString();

            @Override
            protected String doInBackground(Uri... params) {
                String content = null;
                try {
                    // An IOException leaves content null, so onPostExecute only closes the dialog
                    // and shows nothing.
                    content = HttpUtil.postAsFile(getActivity(), uploadUrl, params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return content;
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is closed first so that it closes for every outcome, including an
                // empty or unparsable reply.
                mProgressDialog.dismiss();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        Gson gson = new Gson();
                        BaseResponse resp = gson.fromJson(result, BaseResponse.class);
                        if (resp.isSuccess()) {
                            // On success the avatar is loaded again by uid so the new image
                            // appears.
                            mAvatar.loadAvatar(mInfo.getUid(), true);
                        } else {
                            UiUtil.showToast(R.string.message_modify_my_info_failed);
                        }
                    } catch (JsonParseException je) {
                        je.printStackTrace();
                    }
                }
            }
        }

        /**
         * The progress dialog opens before the task starts and is closed in
         * UploadAvatarTask.onPostExecute.
         */
        private void requestUploadAvatar(Uri uri) {
            showProgressDialog();
            UploadAvatarTask myUploadAvatarTask = new UploadAvatarTask();
            myUploadAvatarTask.execute(uri);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_SET_LOCATION:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // The result list is read by position: 0 is province, 1 is city and 2 is
                        // district, and any missing position stays "". For example, a two-item
                        // list sets province and city and leaves the district empty; all three are
                        // then stored and posted together.
                        ArrayList<String> location = data.getStringArrayListExtra("locationResult");
                        String province = "";
                        String city = "";
                        String dist = "";
                        if (location.size() > 0) {
                            province = location.get(0);
                        }
                        if (location.size() > 1) {
                            city = location.get(1);
                        }
                        if (location.size() > 2) {
                            dist = location.get(2);
                        }
                        mLocation.setValue(FormatUtil.formatLocation(province, city, dist));
                        mInfo.setResideProvince(province);
                        mInfo.setResideCity(city);
                        mInfo.setResideDist(dist);
                        postResult(mInfo);
                    }
                    break;
                case IntentExtra.REQUEST_PICK_IMAGE:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        ArrayList<String> list = data.getStringArrayListExtra("image_list");
                        // A missing or empty image list ends here with no upload; when there are
                        // several paths only the first is used.
                        if (list == null || list.size() == 0) {
                            return;
                        }
                        Uri mImageUri = UriUtil.buildFileUri(list.get(0));
                        // The upload is skipped when no file URI can be built from the path.
                        if (mImageUri != null) {
                            requestUploadAvatar(mImageUri);
                        }
                    }
                    break;
                default:
                    // Request codes not handled here go to the superclass.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

}
