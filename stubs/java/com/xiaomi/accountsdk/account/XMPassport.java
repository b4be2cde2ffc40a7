// Stand-in for the account SDK's client of the sign-in service. The stand-in's service knows the
// accounts of one plain data file, the "users" array of the JSON file that the system property
// forumstub.data names (shared with the forum stand-in server: userId, password, serviceToken and
// optionally phone and email), and the accounts registered by e-mail in this process. A
// registration is posted to the forum stand-in server's account endpoint, which adds the account
// to its users and hands out its id and service token. Calls that need the vendor's SMS or web
// services fail as if those could not be reached.
package com.xiaomi.accountsdk.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.EmailRegisterParams;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidParameterException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.SendVerifyCodeExceedLimitException;
import com.xiaomi.accountsdk.account.exception.UsedEmailAddressException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XMPassport {

    public static final class URLs {
        public static final String URL_ACCOUNT_BASE = "https://www.vendor.example/pass";
        public static final String URL_REG_GET_CAPTCHA_CODE = URL_ACCOUNT_BASE + "/getCode?icodeType=register";
        static final String URL_REG_BY_EMAIL = URL_ACCOUNT_BASE + "/register/email";
    }

    private static final List<JsonObject> sRegistered = new ArrayList<JsonObject>();

    private XMPassport() {
    }

    /** Signs in with an account id, phone number or e-mail address and its password. */
    public static AccountInfo loginByPassword(String user, String password, String serviceId)
            throws IOException, InvalidUserNameException, InvalidCredentialException {
        // serviceId is ignored: the account's one stored serviceToken comes back for any service,
        // and the encrypted user id is the plain userId, whereas the SDK issues per-service tokens
        // and a separate encrypted id.
        JsonObject account = find(user);
        if (account == null) {
            throw new InvalidUserNameException("no account " + user);
        }
        if (password == null || !password.equals(text(account, "password"))) {
            throw new InvalidCredentialException("wrong password for " + user, null);
        }
        String userId = text(account, "userId");
        return new AccountInfo.Builder().userId(userId).encryptedUserId(userId)
                .serviceToken(text(account, "serviceToken")).build();
    }

    /** Registers an account for the address; answers its account id. */
    public static String regByEmail(EmailRegisterParams params) throws IOException,
            InvalidResponseException, NeedCaptchaException, UsedEmailAddressException {
        Map<String, String> form = new HashMap<String, String>();
        form.put("email", params.email);
        form.put("password", params.password);
        JsonObject answer;
        try {
            // No captcha is ever asked for, so the declared NeedCaptchaException never comes from
            // this stub.
            answer = JsonParser.parseString(SimpleRequest.postAsString(URLs.URL_REG_BY_EMAIL, form,
                    null, null, true, null).getBody()).getAsJsonObject();
        } catch (AccessDeniedException | AuthenticationFailureException | RuntimeException e) {
            throw new InvalidResponseException(String.valueOf(e));
        }
        if ("used_email".equals(text(answer, "error"))) {
            throw new UsedEmailAddressException(params.email);
        }
        if (!answer.has("userId") || !answer.has("serviceToken")) {
            throw new InvalidResponseException(answer.toString());
        }
        JsonObject account = new JsonObject();
        account.add("userId", answer.get("userId"));
        account.add("serviceToken", answer.get("serviceToken"));
        account.addProperty("email", params.email);
        account.addProperty("password", params.password);
        synchronized (sRegistered) {
            // The forum server's store may have been reseeded since an earlier registration.
            sRegistered.removeIf(a -> a.get("userId").equals(account.get("userId")) || a.get("email").equals(account.get("email")));
            sRegistered.add(account);
        }
        return text(account, "userId");
    }

    public static void resetPassword(String userId, String password, String identityAuthToken,
            String identityPostHint, String identitySlh) throws IOException, InvalidResponseException,
            InvalidParameterException, AccessDeniedException, AuthenticationFailureException {
        throw new IOException("resetting a password needs the vendor's identity check");
    }

    public static void sendPhoneRegTicket(SendPhoneTicketParams params) throws IOException,
            AccessDeniedException, AuthenticationFailureException, InvalidResponseException,
            NeedCaptchaException, SendVerifyCodeExceedLimitException {
        throw new IOException("no SMS service");
    }

    public static String generateRandomPasswordFromServer() throws AccessDeniedException,
            AuthenticationFailureException, IOException, InvalidResponseException {
        throw new IOException("password generation needs the vendor's servers");
    }

    private static JsonObject find(String user) throws IOException {
        List<JsonObject> accounts = new ArrayList<JsonObject>();
        // The data file is read again on every lookup. Without the property, only accounts
        // registered in this process are found, and a file that cannot be opened fails sign-in
        // with an IOException rather than a server error.
        String path = System.getProperty("forumstub.data");
        if (path != null) {
            try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                JsonArray users = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("users");
                for (JsonElement e : users == null ? new JsonArray() : users) {
                    accounts.add(e.getAsJsonObject());
                }
            }
        }
        synchronized (sRegistered) {
            accounts.addAll(sRegistered);
        }
        for (JsonObject account : accounts) {
            for (String field : new String[] {"userId", "phone", "email"}) {
                if (user != null && user.equals(text(account, field))) {
                    return account;
                }
            }
        }
        return null;
    }

    private static String text(JsonObject object, String field) {
        JsonElement e = object.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
