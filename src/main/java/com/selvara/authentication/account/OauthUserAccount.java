package com.selvara.authentication.account;

import android.accounts.Account;
import android.content.Context;

import com.selvara.authentication.utils.UDIDGenerator;

/**
 * An OAuth user account kept in Android's AccountManager. Built from a device id, it is a dummy
 * record held in memory only, with no user data.
 */
public class OauthUserAccount {

    public static final String ACCOUNT_TYPE = "com.selvara.authentication.account.OauthUserAccount";

    private final Account account;

    public OauthUserAccount(Account account) {
        this.account = account;
    }

    public OauthUserAccount(Context context, String deviceId) {
        this.account = new Account(deviceId, getAccountType());
    }

    public OauthUserAccount(Context context) {
        this(context, UDIDGenerator.getUdid(context));
    }

    public Account getAccount() {
        return account;
    }

    public String getAccountType() {
        return ACCOUNT_TYPE;
    }
}
