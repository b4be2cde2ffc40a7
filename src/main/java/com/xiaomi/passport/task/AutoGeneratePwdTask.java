/*
 * Generates a password in the background for a host activity. A non-cancelable progress dialog is
 * shown, a password is fetched from the server, four locally drawn letters or digits are prepended
 * to it, and the result goes to a callback supplied by the caller. The local prefix is redrawn
 * until the combined password is neither all digits nor all letters. Instances come only from
 * Builder. The usual AsyncTask order applies: onPreExecute shows the dialog, doInBackground makes
 * the network call, and onPostExecute dismisses the dialog and reports.
 */
package com.xiaomi.passport.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.SimpleDialogFragment;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutoGeneratePwdTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "AutoGeneratePwdTask";
    /**
     * Matches a string of one or more ASCII letters and nothing else.
     */
    private static final String PATTERN_CONTAIN_DIGITAL = "^[A-Za-z]+$";
    /**
     * Number of characters generated locally and placed before the server password.
     */
    private static final int LENGTH_LOCAL_GENERATE_PASSWORD = 4;
    private final Activity mActivity;
    private SimpleDialogFragment mProgressDialogFragment;
    private final GenerateSuccessRunnable mGenerateSuccessRunnable;

    //for pwd random gen
    private static final String numeric = "0123456789";
    /**
     * Character pools for generateRandomPwd; ALPHANUMERIC joins them into 62 characters.
     */
    private static final String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * this private modifier to instance can force user use {@link Builder} to build it
     *
     * @param activity host activity to show dialog
     * @param generateSuccessRunnable callback run with the generated pwd
     */
    private AutoGeneratePwdTask(Activity activity,
                                GenerateSuccessRunnable generateSuccessRunnable) {
        this.mActivity = activity;
        this.mGenerateSuccessRunnable = generateSuccessRunnable;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialogFragment = new SimpleDialogFragment.AlertDialogFragmentBuilder(
                2).setMessage(
                mActivity.getString(R.string.passport_pwd_generating)).create();
        // Not cancelable, so the user cannot dismiss the dialog while the request runs;
        // onPostExecute removes it.
        mProgressDialogFragment.setCancelable(false);
        mProgressDialogFragment.show(mActivity.getFragmentManager(), "auto generating pwd");
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String password;
            // Blocking network call; any of the four caught exceptions ends the task with a null
            // result.
            String serverGenPassword = XMPassport.generateRandomPasswordFromServer();
            String localGenPassword = generateRandomPwd(LENGTH_LOCAL_GENERATE_PASSWORD, PwdMode.ALPHANUMERIC.name());
            /**
             * because some password rules about pure digital and pure alpha not allowed
             * we need to keep password check here
             */
            password = new StringBuffer(localGenPassword).append(serverGenPassword).toString();
            // Only the local prefix is redrawn and the server part is kept. For example, "4821" +
            // "7305" is all digits, so new prefixes are drawn until one contains a letter. If the
            // server part already mixes letters and digits, the loop never runs.
            while (TextUtils.isDigitsOnly(password) || isAlphaOnly(password)) {
                localGenPassword = generateRandomPwd(LENGTH_LOCAL_GENERATE_PASSWORD, PwdMode.ALPHANUMERIC.name());
                password = new StringBuffer(localGenPassword).append(serverGenPassword).toString();
            }
            return password;
        } catch (AccessDeniedException e) {
            Log.e(TAG, "access denied", e);
        } catch (AuthenticationFailureException e) {
            Log.e(TAG, "auth error", e);
        } catch (IOException e) {
            Log.e(TAG, "network error", e);
        } catch (InvalidResponseException e) {
            Log.e(TAG, "invalid response", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The dialog is dismissed only while its activity is alive. The state-loss variant avoids
        // an exception if that activity has already saved its state.
        if (mProgressDialogFragment != null && mProgressDialogFragment.getActivity() != null
                && !mProgressDialogFragment.getActivity().isFinishing()) {
            mProgressDialogFragment.dismissAllowingStateLoss();
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            // On failure a toast is shown, but the callback below still runs and receives null, so
            // callers must handle a null password.
            if (s == null) {
                Toast.makeText(mActivity, R.string.passport_pwd_generate_failure,
                        Toast.LENGTH_LONG).show();
            }
            if (mGenerateSuccessRunnable != null) {
                mGenerateSuccessRunnable.run(s);
            }
        }
    }

    /**
     * True only for a non-empty string of ASCII letters; digits, symbols or empty input give
     * false.
     */
    public boolean isAlphaOnly(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return str.matches(PATTERN_CONTAIN_DIGITAL);
    }

    /**
     * Builds len characters drawn independently, with repeats allowed, from the pool chosen by
     * type. An empty or unrecognised type falls back to letters and digits. Throws for a len of
     * zero or less.
     */
    private String generateRandomPwd(int len, String type) {
        if (len <= 0) {
            throw new IllegalArgumentException("input len error");
        }
        PwdMode pwdType = PwdMode.getByName(TextUtils.isEmpty(type) ? PwdMode.ALPHANUMERIC.name() : type);
        String word;
        switch (pwdType) {
            case ALPHANUMERIC:
                word = numeric + alpha;
                break;
            case NUMERIC:
                word = numeric;
                break;
            case ALPHA:
                word = alpha;
                break;
            default:
                word = numeric + alpha;
                break;
        }
        List<Character> list = new ArrayList<>();
        char[] wordResource = word.toCharArray();
        for (char c : wordResource) {
            list.add(c);
        }
        //keep shuffle here
        Collections.shuffle(list, new SecureRandom());
        SecureRandom srnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // Each pick indexes uniformly over the whole pool. That gives 62 choices per position
            // for ALPHANUMERIC, so a len of 4 yields 62^4 possible strings.
            sb.append(list.get(srnd.nextInt(word.length())));
        }
        return sb.toString();
    }

    enum PwdMode {
        ALPHANUMERIC,
        NUMERIC,
        ALPHA;

        /**
         * Case-insensitive lookup; any failure, including a null or unknown name, yields
         * ALPHANUMERIC.
         */
        static PwdMode getByName(String name) {
            PwdMode mode;
            try {
                mode = PwdMode.valueOf(name.toUpperCase());
            } catch (Throwable e) {
                mode = ALPHANUMERIC;
            }
            return mode;
        }

    }

    /**
     * callback invoked by AutoGeneratePwdTask after the pwd has been generated
     */
    public interface GenerateSuccessRunnable {
        /**
         * Receives the generated password, or null if generation failed.
         */
        void run(String pwd);
    }


    /**
     * builder class for {@link AutoGeneratePwdTask}
     */
    public static class Builder {
        private Activity mActivity;
        private GenerateSuccessRunnable mGenerateSuccessRunnable;

        /**
         * @param activity host activity to show dialog
         */
        public Builder(Activity activity) {
            this.mActivity = activity;
        }

        public Builder setGenerateSuccessRunnable(GenerateSuccessRunnable runnable) {
            mGenerateSuccessRunnable = runnable;
            return this;
        }

        /**
         * The callback may be left unset; the task then only shows and dismisses the dialog and
         * toasts on failure.
         */
        public AutoGeneratePwdTask build() {
            return new AutoGeneratePwdTask(mActivity, mGenerateSuccessRunnable);
        }
    }
}
