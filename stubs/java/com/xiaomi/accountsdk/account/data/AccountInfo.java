// Stand-in for the account SDK's sign-in result: the account id and its tokens for one service.
package com.xiaomi.accountsdk.account.data;

public class AccountInfo {

    private final String mUserId;
    private final String mEncryptedUserId;
    private final String mServiceToken;
    private final String mPassToken;
    private final String mAutoLoginUrl;

    private AccountInfo(Builder builder) {
        mUserId = builder.mUserId;
        mEncryptedUserId = builder.mEncryptedUserId;
        mServiceToken = builder.mServiceToken;
        mPassToken = builder.mPassToken;
        mAutoLoginUrl = builder.mAutoLoginUrl;
    }

    public String getUserId() {
        return mUserId;
    }

    /** The id the service's cookie cUserId carries. */
    public String getEncryptedUserId() {
        return mEncryptedUserId;
    }

    public String getServiceToken() {
        return mServiceToken;
    }

    /** The stand-in's service tokens carry no separate security key. */
    public String getSecurity() {
        return null;
    }

    public String getPassToken() {
        return mPassToken;
    }

    /** The stand-in never asks to renew the pass token. */
    public String getRePassToken() {
        return null;
    }

    public String getPsecurity() {
        return null;
    }

    public String getAutoLoginUrl() {
        return mAutoLoginUrl;
    }

    public static class Builder {
        private String mUserId;
        private String mEncryptedUserId;
        private String mServiceToken;
        private String mPassToken;
        private String mAutoLoginUrl;

        public Builder userId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder encryptedUserId(String encryptedUserId) {
            mEncryptedUserId = encryptedUserId;
            return this;
        }

        public Builder serviceToken(String serviceToken) {
            mServiceToken = serviceToken;
            return this;
        }

        public Builder passToken(String passToken) {
            mPassToken = passToken;
            return this;
        }

        public Builder autoLoginUrl(String autoLoginUrl) {
            mAutoLoginUrl = autoLoginUrl;
            return this;
        }

        public AccountInfo build() {
            return new AccountInfo(this);
        }
    }
}
