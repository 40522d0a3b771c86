/*
 * Account backed by the platform account store under a fixed type string. getOauthUserAccount
 * reuses the first stored account of that type, or else builds one from the device identifier.
 * configureCredentials writes a username and password into that account's user data.
 */
package com.obdalia.remote.core.account.model;

import android.accounts.Account;
import android.content.Context;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;
import com.selvara.authentication.utils.UDIDGenerator;

public class DeprecatedIMARemoteAccount extends OauthUserAccount {

    /**
     * Same string as IMAAccountType.IDENTIFIER, so both classes see the same stored accounts.
     */
    public static final String ACCOUNT_TYPE = "IMARemoteAccount.ACCOUNT_TYPE";
    public static final String USERNAME_KEY = "com.obdalia.remoteAccount.USERNAME_KEY";
    public static final String PASSWORD_KEY = "com.obdalia.remoteAccount.PASSWORD_KEY";

    public DeprecatedIMARemoteAccount(Account account) {
        super(account);
    }

    public DeprecatedIMARemoteAccount(Context context, String deviceId) {
        super(context, deviceId);
    }

    public DeprecatedIMARemoteAccount(Context context) {
        super(context);
    }

    /**
     * Both values are stored as plain user-data strings keyed by USERNAME_KEY and PASSWORD_KEY on
     * this account.
     */
    public void configureCredentials(Context context, String username, String password) {
        AccountStore accountStore = AccountStore.get(context);
        accountStore.setUserData(getAccount(), USERNAME_KEY, username);
        accountStore.setUserData(getAccount(), PASSWORD_KEY, password);
    }

    /**
     * Lookup for an ima account and create a dummy records if not existing.
     * A dummy account does not have any notion of current user, thus it should
     * only be used offline for public content.
     */
    public static DeprecatedIMARemoteAccount getOauthUserAccount(Context context) {
        AccountStore accountStore = AccountStore.get(context);
        Account[] accounts = accountStore.getAccountsByType(DeprecatedIMARemoteAccount.ACCOUNT_TYPE);

        // With several stored accounts of this type, only the first returned is used.
        Account account = (accounts.length > 0) ? accounts[0] : null;

        if (account != null)
            return new DeprecatedIMARemoteAccount(account);

        // No stored account: builds one from the device UDID through the superclass constructor,
        // with no user attached.
        String deviceId = UDIDGenerator.getUdid(context);
        return new DeprecatedIMARemoteAccount(context, deviceId);
    }

    @Override
    public String getAccountType() {
        return ACCOUNT_TYPE;
    }
}
