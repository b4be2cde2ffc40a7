/*
 * Acts as the Android account authenticator for the "com.xiaomi" account type; the system
 * AccountManager calls it when apps add an account, confirm credentials or request tokens.
 * addAccount and confirmCredentials either answer at once or return an Intent for a login screen
 * built by AuthenticatorUtil. getAuthToken returns null right away and does the token fetch on a
 * shared pool of five threads, delivering the bundle through the response callback. There,
 * getAuthTokenBundle trades the stored pass token for a service token or a web single sign-on URL,
 * and recheckAuthTokenResult swaps in a failure if the account is no longer available. After I/O
 * failures, checkNetworkPolicy notifies the external PassportInterface when one is registered.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.account.data.MetaLoginData;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.account.stat.AccountStatInterface;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.interfaces.PassportInterface;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.AuthenticatorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept to 23 characters, the log tag length limit on older Android releases.
     */
    private static final String TAG = "SystemAccountAuthentica";

    /**
     * Gates only some debug and warning logs in addAccount and getAuthTokenBundle; the other log
     * calls run regardless.
     */
    private static final boolean DEBUG = true;

    private Context mContext;

    /**
     * Reads the real pass token before a token fetch and may replace it afterwards; one instance
     * per authenticator, built from the same context.
     */
    private final MiAccountManagerPassTokenUpdateUtil mPassTokenUpdateUtil;

    /**
     * Options key that records whether the single web SSO retry has been used; when it is absent,
     * the retry is still available.
     */
    private static final String SELF_RETRY_SYSTEM = "selfRetry_system";

    /**
     * Static, so all authenticator instances share it. With five fixed threads, at most five token
     * requests run at once and later ones queue. It is never shut down.
     */
    private static final ExecutorService THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(5);

    public SystemAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
        mPassTokenUpdateUtil = new MiAccountManagerPassTokenUpdateUtil(mContext);
    }


    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        //do nothing
        return null;
    }

    /**
     * Allows a single Xiaomi account: if one already exists, its name and type are returned and
     * nothing is added; otherwise the caller gets an Intent for the add-account screen.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[]
            requiredFeatures, Bundle options) throws NetworkErrorException {
        // The calling app's package name is used only to count a statistics event; if it is
        // missing or empty, no event is recorded.
        String packageName = options.getString("androidPackageName");
        if (!TextUtils.isEmpty(packageName)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", packageName);
            AccountStatInterface.getInstance().statCountEvent("system_account_authenticator", "add_account", params);
        }

        Account[] accounts = MiAccountManager.get(mContext).getAccountsByType("com.xiaomi");
        Bundle resBundle = new Bundle();
        if (accounts.length > 0) {
            //a xiaomi account already exists,
            if (DEBUG) {
                AccountLog.d(TAG, "a xiaomi account already exists");
            }
            // If several accounts exist, the first one in the returned array is reported.
            Account account = accounts[0];
            resBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            resBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        } else {
            // The token type doubles as the service id; an empty or null value falls back to
            // "passportapi".
            String serviceId = authTokenType;
            if (TextUtils.isEmpty(serviceId)) {
                if (DEBUG) {
                    AccountLog.w(TAG, "no service id contained, use passportapi");
                }
                serviceId = "passportapi";
            }
            // The response travels inside the Intent so the login screen can answer the original
            // caller.
            Intent newAccountIntent = AuthenticatorUtil.newAddAccountIntent(mContext, serviceId, options, response);
            resBundle.putParcelable(AccountManager.KEY_INTENT, newAccountIntent);
        }
        return resBundle;
    }

    /**
     * Works in two modes. If options carry a "password", it is checked against the server
     * synchronously on the calling thread. Otherwise a verify-only quick-login Intent is returned
     * for the user to complete.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        Bundle resBundle = new Bundle();
        if (options != null && options.containsKey("password")) {

            String userId = account.name;
            String pwd = options.getString("password");
            String captCode = options.getString("captcha_code");
            String captIck = options.getString("captcha_ick");

            AccountInfo accountInfo = null;
            String captchaUrl = null;

            try {
                // Most failures only print a stack trace and leave accountInfo null, which makes
                // the result false. IOException is the only failure that escapes, rethrown as
                // NetworkErrorException after checkNetworkPolicy runs.
                accountInfo = AccountHelper.getServiceTokenByPassword(userId, pwd, captCode, captIck, null);
            } catch (IOException e) {
                checkNetworkPolicy();
                throw new NetworkErrorException("IO exception when sending request to passport server", e);
            } catch (IllegalDeviceException e) {
                e.printStackTrace();
            } catch (InvalidResponseException e) {
                e.printStackTrace();
            } catch (InvalidCredentialException e) {
                // The captcha URL is passed back so the caller can show it and retry with
                // captcha_code and captcha_ick.
                captchaUrl = e.getCaptchaUrl();
                e.printStackTrace();
            } catch (AccessDeniedException e) {
                e.printStackTrace();
            } catch (AuthenticationFailureException e) {
                e.printStackTrace();
            } catch (NeedVerificationException e) {
                // Treated as confirmed: a bare AccountInfo holding only the user id makes the
                // boolean result true.
                accountInfo = new AccountInfo.Builder().userId(userId).build();
            } catch (NeedCaptchaException e) {
                captchaUrl = e.getCaptchaUrl();
                e.printStackTrace();
            } catch (InvalidUserNameException e) {
                e.printStackTrace();
            }

            resBundle.putString(AccountManager.KEY_ACCOUNT_NAME, userId);
            resBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.xiaomi");
            // True only after a successful token fetch or a NeedVerificationException.
            resBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, accountInfo != null);
            // Stays null unless an InvalidCredentialException or NeedCaptchaException supplied a
            // URL.
            resBundle.putString("captcha_url", captchaUrl);
        } else {
            String serviceId;
            // Null options fall back to "passportapi". Non-null options without "service_id" leave
            // the service id null.
            if (options == null) {
                serviceId = "passportapi";
            } else {
                serviceId = options.getString("service_id");
            }
            //options为null的情况下，title统一填null

            fillQuickLoginIntent(resBundle, response, serviceId,
                    null, null, null, true, options == null ? null :
                            options.getString("title"), false
            );
        }

        return resBundle;
    }

    /**
     * Delegates to the updater, which reads the pass token for this account through
     * MiAccountManager.
     */
    private String getRealPasstoken(Account account) {
        return mPassTokenUpdateUtil.getRealPasstoken(MiAccountManager.get(mContext), account);
    }

    /**
     * Returning null tells AccountManager the answer will come later through response; the network
     * work runs on the thread pool.
     */
    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                               final String authTokenType, final Bundle options) {
        getAuthTokenAsync(response, account, authTokenType, options);

        return null;
    }

    private void getAuthTokenAsync(final AccountAuthenticatorResponse response, final Account account,
                                   final String authTokenType, final Bundle options) {
        THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // onResult is called with whatever bundle comes back, whether it holds a token, an
                // error code or a login Intent.
                Bundle result = getAuthTokenSync(response, account, authTokenType, options);
                response.onResult(result);
            }
        });
    }

    /**
     * The synchronous path, package-private. Its result goes through recheckAuthTokenResult, so an
     * account that became unavailable during the fetch yields a failure.
     */
    Bundle getAuthTokenSync(final AccountAuthenticatorResponse response, final Account account,
                            final String authTokenType, final Bundle options) {
        Bundle bundle = getAuthTokenBundle(response, account, authTokenType, options);
        return recheckAuthTokenResult(bundle);
    }

    /**
     * Serves only the current Xiaomi account, matched by name. The token type takes three forms:
     * empty means "passportapi", "weblogin:" plus a URL means web SSO, and anything else is used
     * as the service id.
     */
    private Bundle getAuthTokenBundle(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                      Bundle options) {
        // statistics
        String packageName = options.getString("androidPackageName");
        // Web SSO types are logged and counted as "websso", so the URL after the prefix does not
        // appear in logs or statistics.
        AccountLog.d(TAG, String.format("getting AuthToken, type: %s, package name: %s",
                authTokenType.startsWith("weblogin:")
                        ? "websso" : authTokenType, packageName));
        if (packageName != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", packageName);
            params.put("service_id", authTokenType.startsWith("weblogin:")
                    ? "websso" : authTokenType);
            AccountStatInterface.getInstance().statCountEvent("system_account_authenticator", "get_auth_token", params);
        }

        Bundle resBundle = new Bundle();
        Account xiaomiAccount = AccountHelper.getXiaomiAccount(mContext);
        if (xiaomiAccount != null && xiaomiAccount.name.equals(account.name)) {

            String webAutoLoginUrl = null;
            String serviceId = authTokenType;
            if (TextUtils.isEmpty(serviceId)) {
                if (DEBUG) {
                    AccountLog.w(TAG, "getting auth token, but no service url contained, use micloud");
                }
                serviceId = "passportapi";
            } else if (serviceId.startsWith("weblogin:")) {
                // For example, "weblogin:U" gives webAutoLoginUrl U and service id "passportapi".
                webAutoLoginUrl = serviceId.substring("weblogin:".length());
                serviceId = "passportapi";

                // An untrusted URL is rejected with BAD_ARGUMENTS before any pass token is read.
                if (!AccountHelper.isTrustedWebSsoUrl(webAutoLoginUrl)) {
                    resBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
                    resBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "untrusted web sso url");
                    return resBundle;
                }
            }

            // Every branch below writes into resBundle; an error code, a KEY_INTENT or a token
            // tells the caller which outcome occurred.
            String passToken = getRealPasstoken(account);

            // Without a pass token, the user must log in again, so a quick-login Intent is
            // returned. Only the first web SSO attempt per options bundle asks for a retry.
            if (TextUtils.isEmpty(passToken)) {
                // when no passToken
                fillQuickLoginIntent(resBundle, response, serviceId, null, null, null, false, null,
                        needRetryOnAccountAuthenticatorResponse(authTokenType, options));
                AccountLog.d(TAG, "passToken is null");
            } else {
                try {
                    AccountInfo accountInfo;
                    // In the web SSO case, the account-type slot carries the SSO URL and the
                    // auth-token slot carries the auto-login URL. Nothing is stored in the account
                    // manager.
                    if (webAutoLoginUrl != null) {
                        accountInfo = AccountHelper.getServiceTokenByPassToken(
                                account.name /* userId */, passToken, null, webAutoLoginUrl);
                        resBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountInfo.getUserId());
                        resBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, webAutoLoginUrl);
                        resBundle.putString(AccountManager.KEY_AUTHTOKEN, accountInfo.getAutoLoginUrl());
                        AccountLog.d(TAG, "web sso getAuthToken succeed");
                    } else {
                        accountInfo = AccountHelper.getServiceTokenByPassToken(
                                account.name /* userId */, passToken, serviceId);

                        String serviceToken = accountInfo.getServiceToken();
                        // transform normal serviceToken into ext_serviceToken
                        String extToken = ExtendedAuthToken.build(serviceToken, accountInfo.getSecurity()).toPlain();
                        String encryptedUserId = accountInfo.getEncryptedUserId();
                        MiAccountManager am = MiAccountManager.get(mContext);
                        // Stored under the resolved service id, so an empty token type is stored
                        // under "passportapi".
                        am.setAuthToken(account, serviceId, extToken);
                        AuthenticatorUtil.saveSlhPhInAM(am, account, accountInfo);
                        // update passToken if needed
                        mPassTokenUpdateUtil.updateIfNeeded(am, account, accountInfo);

                        // Saved to user data only when non-empty, but always put in the bundle,
                        // even when null.
                        if (!TextUtils.isEmpty(encryptedUserId)) {
                            am.setUserData(account, "encrypted_user_id", encryptedUserId);
                        }

                        resBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountInfo.getUserId());
                        resBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.xiaomi");
                        resBundle.putString(AccountManager.KEY_AUTHTOKEN, extToken);
                        resBundle.putString("encrypted_user_id", encryptedUserId);
                    }
                } catch (IOException e) {
                    // Network failures notify the external interface before the error bundle is
                    // built.
                    checkNetworkPolicy();
                    AccountLog.w(TAG, "io exception when getting service token", e);
                    resBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                    resBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "io exception");
                } catch (IllegalDeviceException e) {
                    AccountLog.w(TAG, "get device id failed when getting service token", e);
                    // A device id failure is reported with the network error code rather than a
                    // distinct one.
                    resBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                    resBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "illegal device exception");
                } catch (InvalidResponseException e) {
                    AccountLog.w(TAG, "invalid response received when getting service token", e);
                    resBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                    resBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid response from server");
                } catch (InvalidCredentialException e) {
                    AccountLog.w(TAG, "invalid credential, passToken is invalid", e);
                    MiAccountManager am = MiAccountManager.get(mContext);
                    // Clearing the stored password means the next request finds no pass token and
                    // goes straight to the login Intent path.
                    am.clearPassword(account);
                    String captchaUrl = e.getCaptchaUrl();
                    // Any captcha URL from the server is forwarded to the login screen.
                    fillQuickLoginIntent(resBundle, response, serviceId, captchaUrl,
                            null, null, false, null,
                            needRetryOnAccountAuthenticatorResponse(authTokenType, options));
                } catch (AccessDeniedException e) {
                    AccountLog.w(TAG, "access denied", e);
                    // Access denied and authentication failure share the invalid-response error
                    // code and differ only in the message.
                    resBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                    resBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "access denied");
                } catch (AuthenticationFailureException e) {
                    AccountLog.w(TAG, "auth failure", e);
                    resBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                    resBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "auth failure");
                } catch (InvalidUserNameException e) {
                    AccountLog.e(TAG, "no such a user", e);
                } catch (NeedNotificationException e) {
                    AccountLog.w(TAG, "need notification ", e);
                    // The user must view the server's notification page; the Intent keeps the
                    // response so that page can answer the caller.
                    Intent intent = AuthenticatorUtil.getNotificationIntent(mContext, e.getNotificationUrl(), serviceId, true, response);
                    resBundle.putParcelable(AccountManager.KEY_INTENT, intent);
                }
            }
        } else {
            // Reached when no Xiaomi account exists or the requested account is a different one.
            resBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        }

        return resBundle;
    }

    // If the account is not available, respond with a new failure bundle
    protected Bundle recheckAuthTokenResult(Bundle resBundle) {
        // Checked after the fetch, so the whole result is discarded, even though a token may
        // already have been saved to the account.
        if (!checkAccountAvailable()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return bundle;
        }
        return resBundle;
    }

    /**
     * @return whether the account manager account is available
     */
    boolean checkAccountAvailable() {
        return AccountHelper.checkAccountAvailable(mContext);
    }

    /**
     * Grants one retry per options bundle for web SSO types by flipping the flag inside the
     * caller's bundle. For example, the first call finds the key absent, reads true, stores false
     * and returns true; a second call with the same bundle returns false.
     */
    private boolean needRetryOnAccountAuthenticatorResponse(String authTokenType, Bundle options) {
        if (AccountHelper.isWebSsoAuthTokenType(authTokenType)
                && options.getBoolean(SELF_RETRY_SYSTEM, true)) {
            options.putBoolean(SELF_RETRY_SYSTEM, false);
            return true;
        }
        return false;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    /**
     * Callers get an unchecked exception rather than an error bundle.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException("updateCredentials not supported");
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        //do nothing
        return null;
    }

    /**
     * If an external passport interface is registered, it decides whether removal is allowed.
     * Otherwise the decision is left to the AbstractAccountAuthenticator default.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        Bundle result = new Bundle();
        // check the external passport interface to find out whether remove is allowed
        if (PassportExternal.getPassportInterface() != null) {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                    PassportExternal.getPassportInterface().onGetRemoveAccountAllowed(account));
        } else {
            result = super.getAccountRemovalAllowed(response, account);
        }
        return result;
    }

    /**
     * Every caller here passes null for step1Token and metaLoginDataStep2. The Intent goes under
     * KEY_INTENT, which AccountManager uses to launch the login screen.
     */
    private void fillQuickLoginIntent(Bundle resBundle, AccountAuthenticatorResponse response, String serviceId,
                                      String captchaUrl, String step1Token,
                                      MetaLoginData metaLoginDataStep2,
                                      boolean verifyOnly, String title,
                                      boolean needRetryOnResponseResult) {
        Intent quickLoginIntent = AuthenticatorUtil.newQuickLoginIntent(mContext, serviceId, captchaUrl
                , step1Token, metaLoginDataStep2,
                verifyOnly, title, needRetryOnResponseResult, response);
        resBundle.putParcelable(AccountManager.KEY_INTENT, quickLoginIntent);
    }

    /**
     * Called only after I/O failures; does nothing when no external interface is registered.
     */
    private void checkNetworkPolicy() {
        PassportInterface passportInterface = PassportExternal.getPassportInterface();
        if (passportInterface != null) {
            passportInterface.checkNetworkPolicy();
        }
    }
}
