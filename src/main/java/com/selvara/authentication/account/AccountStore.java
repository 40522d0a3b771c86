/*
 * Wraps the AccountManager of the application context to list accounts of a type, read and write
 * their user data, and remove them. Using the application context keeps the store from holding an
 * activity, and get builds a new instance on each call.
 */
package com.selvara.authentication.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The accounts kept in Android's AccountManager, with their user data.
 */
public class AccountStore {

    private final AccountManager accountManager;

    private AccountStore(Context context) {
        this.accountManager = AccountManager.get(context.getApplicationContext());
    }

    public static AccountStore get(Context context) {
        return new AccountStore(context);
    }

    public Account[] getAccountsByType(String accountType) {
        Account[] accounts = accountManager.getAccountsByType(accountType);
        // Gives an empty array instead of null, so callers can iterate without a check.
        return accounts == null ? new Account[0] : accounts;
    }

    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
    }

    public void removeAccount(Account account) {
        accountManager.removeAccountExplicitly(account);
    }
}
