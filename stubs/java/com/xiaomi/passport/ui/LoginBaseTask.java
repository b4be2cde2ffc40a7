// Stand-in for the sign-in SDK's background sign-in: asks for the account in the background and
// hands the outcome (see LoginResult for the error codes) to the screen, unless it has gone.
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.os.AsyncTask;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.data.LoginResult;

import java.io.IOException;

import javax.net.ssl.SSLException;

public abstract class LoginBaseTask extends AsyncTask<Void, Void, LoginResult> {

    private final Activity mActivity;
    protected final String mUserId;
    protected final String mServiceId;

    protected LoginBaseTask(Activity activity, String userId, String serviceId) {
        mActivity = activity;
        mUserId = userId;
        mServiceId = serviceId;
    }

    protected abstract AccountInfo getAccountInfo() throws IOException, NeedCaptchaException,
            InvalidUserNameException, InvalidResponseException, AccessDeniedException,
            AuthenticationFailureException, InvalidCredentialException, NeedVerificationException,
            NeedNotificationException, IllegalDeviceException;

    protected abstract void processLoginBaseResult(LoginResult result);

    @Override
    protected LoginResult doInBackground(Void... params) {
        try {
            return new LoginResult(getAccountInfo(), 0, null, null);
        } catch (InvalidCredentialException e) {
            return new LoginResult(null, 1, e.getCaptchaUrl(), null);
        } catch (SSLException e) {
            return new LoginResult(null, 10, null, null);
        } catch (IOException e) {
            return new LoginResult(null, 2, null, null);
        } catch (InvalidResponseException e) {
            return new LoginResult(null, 3, null, null);
        } catch (AccessDeniedException | AuthenticationFailureException e) {
            return new LoginResult(null, 4, null, null);
        } catch (NeedCaptchaException e) {
            return new LoginResult(null, 5, e.getCaptchaUrl(), null);
        } catch (NeedVerificationException e) {
            return new LoginResult(null, 6, null, null);
        } catch (InvalidUserNameException e) {
            return new LoginResult(null, 7, null, null);
        } catch (NeedNotificationException e) {
            return new LoginResult(null, 8, null, e.getNotificationUrl());
        } catch (IllegalDeviceException e) {
            return new LoginResult(null, 9, null, null);
        }
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        if (mActivity != null && !mActivity.isFinishing()) {
            processLoginBaseResult(result);
        }
    }
}
