// Stand-in for the sign-in SDK's reader of the SMS that carries a verification code: hands the
// first run of 4 to 8 digits of a received SMS to the listener.
package com.xiaomi.passport.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountSmsVerifyCodeReceiver extends BroadcastReceiver {

    public interface SmsVerifyCodeMessageListener {
        void onReceived(String smsBodyText, String verifyCode);
    }

    private static final Pattern CODE = Pattern.compile("\\d{4,8}");

    private final SmsVerifyCodeMessageListener mListener;

    public AccountSmsVerifyCodeReceiver(SmsVerifyCodeMessageListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String body = message.getMessageBody();
            Matcher code = CODE.matcher(body == null ? "" : body);
            if (code.find()) {
                mListener.onReceived(body, code.group());
                return;
            }
        }
    }
}
