// Stand-in for the sign-in SDK's intents of its system account authenticator: the sign-in screen,
// and the web page of a confirmation.
package com.xiaomi.passport.utils;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.MetaLoginData;
import com.xiaomi.passport.accountmanager.MiAccountManager;

public final class AuthenticatorUtil {

    private static final String ACTION_LOGIN = "com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN";

    private AuthenticatorUtil() {
    }

    public static Intent newAddAccountIntent(Context context, String serviceId, Bundle options,
            AccountAuthenticatorResponse response) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(context.getPackageName());
        if (options != null) {
            intent.putExtras(options);
        }
        return intent.putExtra("service_id", serviceId)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    }

    public static Intent newQuickLoginIntent(Context context, String serviceId, String captchaUrl,
            String step1Token, MetaLoginData metaLoginData, boolean verifyOnly, String title,
            boolean needRetryOnResponseResult, AccountAuthenticatorResponse response) {
        return newAddAccountIntent(context, serviceId, null, response).putExtra("captcha_url", captchaUrl)
                .putExtra("verify_only", verifyOnly).putExtra("title", title);
    }

    public static Intent getNotificationIntent(Context context, String url, String serviceId,
            boolean needCallback, AccountAuthenticatorResponse response) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("service_id", serviceId);
    }

    public static Intent getNotificationIntent(Context context, String url, String serviceId,
            boolean needCallback, AccountAuthenticatorResponse response, boolean onSetupGuide) {
        return getNotificationIntent(context, url, serviceId, needCallback, response);
    }

    /** The stand-in's tokens carry no security keys to keep. */
    public static void saveSlhPhInAM(MiAccountManager am, Account account, AccountInfo accountInfo) {
    }
}
