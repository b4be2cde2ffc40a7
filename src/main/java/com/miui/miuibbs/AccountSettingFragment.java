/*
 * Screen that lets a signed-in user choose a forum nickname for the account name it is given. A
 * click on confirm starts SetNickNameTask, which posts the nickname with the account cookies, then
 * reloads the user profile and stores it through BbsAccountManager. The task's integer result
 * drives the field's positive or negative look, a possible relogin toast, and finishing the
 * activity with RESULT_OK. Any edit to the field resets the look to neutral. The account string is
 * kept across recreation through the saved instance state.
 */
package com.miui.miuibbs;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miuibbs.api.ApiManager;
import com.miui.miuibbs.api.Path;
import com.miui.miuibbs.provider.MyInfo;
import com.miui.miuibbs.util.BBSMiStatInterface;
import com.miui.miuibbs.util.HttpUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;
import com.xiaomi.passport.widget.ProgressDialog;

import java.lang.ref.SoftReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingFragment extends Fragment implements TextWatcher, View.OnClickListener {
    public static final String TAG = "AccountSettingFragment";
    private String mAccount;
    private EditText mNickNameEdit;
    private TextView mNickNameWarning;
    private Button mConfirm;

    /**
     * Sets the field directly rather than through arguments, so after recreation the value comes
     * only from the bundle written in onSaveInstanceState.
     */
    public static AccountSettingFragment newInstance(String account) {
        AccountSettingFragment fragment = new AccountSettingFragment();

        fragment.mAccount = account;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the account under the same account key that onSaveInstanceState writes; on
        // first creation the value from newInstance is kept.
        if (savedInstanceState != null) {
            mAccount = savedInstanceState.getString("account");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_confirm_forum_account, container, false);
        TextView confirmForumAccount = (TextView) root.findViewById(R.id.confirm_forum_account_head);
        // The account passed to newInstance or restored in onCreate is formatted into the header
        // text.
        confirmForumAccount.setText(getResources().getString(R.string.confirm_forum_account, mAccount));
        mNickNameEdit = (EditText) root.findViewById(R.id.forum_account_name);
        mNickNameWarning = (TextView) root.findViewById(R.id.forum_account_unavailable_warning);
        mConfirm = (Button) root.findViewById(R.id.confirm);

        mNickNameEdit.addTextChangedListener(this);
        mConfirm.setOnClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.title_fragment_account_setting);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("account", mAccount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing is paired: it starts here under TAG and ends in onPause.
        BBSMiStatInterface.recordPageStart(getActivity(), TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        BBSMiStatInterface.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        // Detaches the watcher added in onCreateView before the fragment goes away.
        mNickNameEdit.removeTextChangedListener(this);
        super.onDestroy();
    }


    /**
     * True gives a positive background and hides the warning; false gives a negative background
     * and shows info as the warning text.
     */
    private void showAccountSettingResult(boolean result, String info) {
        if (result) {
            mNickNameEdit.setBackgroundResource(R.drawable.edit_bg_positive);
            mNickNameWarning.setVisibility(View.GONE);
        } else {
            mNickNameEdit.setBackgroundResource(R.drawable.edit_bg_negative);
            mNickNameWarning.setVisibility(View.VISIBLE);
            mNickNameWarning.setText(info);
        }
    }

    private void hideConfirmResult() {
        mNickNameEdit.setBackgroundResource(R.drawable.edit_bg_normal);
        mNickNameWarning.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit, even of one character, clears the previous result, so old feedback never stays
        // on a changed name.
        hideConfirmResult();

    }

    @Override
    public void onClick(View v) {
        String nickName = mNickNameEdit.getText().toString();
        // An empty field only shows a toast; no request is made.
        if (!TextUtils.isEmpty(nickName)) {
            new SetNickNameTask(this).execute(nickName);
        } else {
            UiUtil.showToast(R.string.warning_forum_account_empty);
        }

    }

    /**
     * Holds the fragment and its dialog through soft references so the background work does not
     * keep them alive; later steps check that they still exist before touching them.
     */
    private static class SetNickNameTask extends AsyncTask<String, Void, Integer> {
        private SoftReference<AccountSettingFragment> mContext;
        private SoftReference<ProgressDialog> mProgressDialog;
        /**
         * Server message from the nickname reply; it is written on the background thread, read in
         * onPostExecute, and left null if no reply was parsed.
         */
        private String mInfo;

        /**
         * Must be called while the fragment has an activity, since the dialog is built from it
         * here.
         */
        public SetNickNameTask(AccountSettingFragment context) {
            mContext = new SoftReference<>(context);
            mProgressDialog = new SoftReference<>(new ProgressDialog(context.getActivity(), R.style.ProgressDialog));
            mProgressDialog.get().setMessage(context.getActivity().getString(R.string.sync_account_info));
            mProgressDialog.get().getWindow().setGravity(Gravity.BOTTOM);
            mProgressDialog.get().getWindow().setWindowAnimations(R.style.AlertDialogStyle);
            mProgressDialog.get().setIndeterminate(true);
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled() && mContext.get() != null && mContext.get().isAdded() && mProgressDialog.get() != null) {
                mProgressDialog.get().show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // A fragment that is gone or detached yields null rather than a result code.
            if (mContext.get() != null && mContext.get().isAdded()) {
                /**
                 * Result of setting the nickname given in params[0]:
                 * 0: failed /
                 * 1: nickname set, but user info could not be loaded /
                 * 2: nickname set and account info updated /
                 */
                int tResult = 0;
                String tNickName = params[0];
                Map<String, String> tCookies = BbsAccountManager.getInstance(mContext.get().getActivity()).getXiaomiAccountCookie();
                Map<String, String> tPostParams = UriUtil.queryBuilder().put("nickname", tNickName).build();
                // The nickname is posted as the form parameter nickname along with the account
                // cookies; a null reply leaves the result at 0.
                String response = HttpUtil.postAsString(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_SET_NICKNAME)).toString(), tCookies, tPostParams);
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        mInfo = jsonObject.getString("info");
                        // Status 0 means the nickname was accepted; the profile is then fetched
                        // again and stored locally.
                        if (status == 0) {
                            String tMyInfoString = HttpUtil.postAsString(UriUtil.buildUri(ApiManager.getInstance().getPath(Path.KEY_USER)).toString(), tCookies, null);
                            // Example: status is 0 but the profile body is malformed, so
                            // JsonSyntaxException is thrown, caught below, and 0 is returned even
                            // though the nickname was accepted.
                            MyInfo tMyInfo = new Gson().fromJson(tMyInfoString, MyInfo.class);
                            if (tMyInfo != null && tMyInfo.getUsername() != null) {
                                // The signed-in account name is set on the profile before it is
                                // written to both the account and my-info stores.
                                tMyInfo.setXiaomiAccount(BbsAccountManager.getInstance(mContext.get().getActivity()).getXiaomiAccount().name);
                                BbsAccountManager tManager = BbsAccountManager.getInstance(mContext.get().getActivity());
                                tManager.updateAccountInfo(tMyInfo);
                                tManager.updateMyInfo(tMyInfo);
                                tResult = 2;
                            } else {
                                tResult = 1;
                            }
                        }
                        return tResult;
                    } catch (JSONException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
                return tResult;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // A showing dialog is always dismissed. Nothing is shown or finished once the fragment
            // is gone or detached, or its dialog reference was cleared.
            ProgressDialog dialog = mProgressDialog.get();
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // The window was already removed along with its activity.
                }
            }
            if (mContext.get() != null && mContext.get().isAdded() && mProgressDialog.get() != null) {
                // A nonzero code means the nickname was set, so the field turns positive and the
                // activity finishes with RESULT_OK; code 1 also asks the user to log in again.
                mContext.get().showAccountSettingResult(resultCode != 0, mInfo);
                if (resultCode == 1) {
                    UiUtil.showToast(R.string.create_nick_account_success_need_relogin);
                }
                if (resultCode != 0) {
                    mContext.get().getActivity().setResult(Activity.RESULT_OK);
                    mContext.get().getActivity().finish();
                }
            }
        }
    }


}
