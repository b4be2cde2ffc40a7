// Stand-in for the sign-in SDK's sign-in helpers, on top of the stand-in sign-in service
// (com.xiaomi.accountsdk.account.XMPassport). What needs the vendor's web sign-in (STS addresses,
// pass tokens, the app configuration download, avatars) fails as if the service could not be
// reached.
package com.xiaomi.passport.utils;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.MetaLoginData;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.accountmanager.MiAccountManager;

import java.io.IOException;

public final class AccountHelper {

    private static final String NO_WEB_SIGN_IN = "the stand-in has no web sign-in";

    private AccountHelper() {
    }

    public static AccountInfo getServiceTokenByPassword(String user, String password, String captchaCode,
            String captchaIck, String serviceId) throws IOException, IllegalDeviceException,
            InvalidResponseException, InvalidCredentialException, AccessDeniedException,
            AuthenticationFailureException, NeedVerificationException, NeedCaptchaException,
            InvalidUserNameException {
        return XMPassport.loginByPassword(user, password, serviceId);
    }

    public static AccountInfo getServiceTokenByPassToken(String userId, String passToken, String serviceId)
            throws IOException, IllegalDeviceException, InvalidResponseException, InvalidCredentialException,
            AccessDeniedException, AuthenticationFailureException, InvalidUserNameException,
            NeedNotificationException {
        throw new IOException(NO_WEB_SIGN_IN);
    }

    public static AccountInfo getServiceTokenByPassToken(String userId, String passToken, String serviceId,
            String webAutoLoginUrl) throws IOException, IllegalDeviceException, InvalidResponseException,
            InvalidCredentialException, AccessDeniedException, AuthenticationFailureException,
            InvalidUserNameException, NeedNotificationException {
        throw new IOException(NO_WEB_SIGN_IN);
    }

    public static AccountInfo getStsUrlByPassword(String userId, String password, String serviceId,
            String captchaCode, String captchaIck) throws IOException, NeedCaptchaException,
            InvalidUserNameException, InvalidResponseException, AccessDeniedException,
            AuthenticationFailureException, InvalidCredentialException, NeedVerificationException,
            NeedNotificationException, IllegalDeviceException {
        throw new IOException(NO_WEB_SIGN_IN);
    }

    public static AccountInfo getStsUrlByStep2(String userId, String verifyCode, MetaLoginData metaLoginData,
            boolean trust, String step1Token, String serviceId) throws IOException, NeedCaptchaException,
            InvalidUserNameException, InvalidResponseException, AccessDeniedException,
            AuthenticationFailureException, InvalidCredentialException, NeedVerificationException,
            NeedNotificationException, IllegalDeviceException {
        throw new IOException(NO_WEB_SIGN_IN);
    }

    public static void downLoadAndSaveAppConf() throws IOException {
        throw new IOException("the stand-in serves no app configuration");
    }

    public static void downloadAvatarImage(Context context, String userId, String avatarUrl) {
    }

    /** Opens the sign-in screen for the account whose password was just set. */
    public static void navigateToAutoLogin(Activity activity, String userId, String password,
            String packageName, String ticketToken) {
        activity.startActivity(new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN")
                .setPackage(activity.getPackageName()).putExtra("extra_user_id", userId));
    }

    public static Account getXiaomiAccount(Context context) {
        return MiAccountManager.get(context).getXiaomiAccount();
    }

    public static boolean checkAccountAvailable(Context context) {
        return getXiaomiAccount(context) != null;
    }

    public static boolean isWebSsoAuthTokenType(String authTokenType) {
        return authTokenType != null && authTokenType.startsWith("weblogin:");
    }

    /** Only the forum's own web pages are signed in from the app. */
    public static boolean isTrustedWebSsoUrl(String url) {
        return url != null && url.matches("https?://([a-z]+\\.)*forum\\.example(/.*)?");
    }
}
