/*
 * Holds one stored credential record (account type identifier, token key, token secret, account
 * identifier and user name) and lets Android pass it across Parcel boundaries. The type and
 * account identifiers are fixed at construction, while the token fields and user name can be
 * changed in place, so a cached instance can be refreshed from a newer database row.
 */
package com.selvara.accountmanagement;

import android.os.Parcel;
import android.os.Parcelable;

public class Account implements Parcelable {
    private final String accountTypeIdentifier;
    private String tokenKey;
    private String tokenSecret;
    private final String identifier;
    private String userName;

    /**
     * Package-private: instances are built when AccountType maps a database row, or by CREATOR
     * when a Parcel is read.
     */
    Account(String accountTypeIdentifier, String tokenKey, String tokenSecret, String identifier, String userName) {
        this.accountTypeIdentifier = accountTypeIdentifier;
        this.tokenKey = tokenKey;
        this.tokenSecret = tokenSecret;
        this.identifier = identifier;
        this.userName = userName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings are positional, so this write order must match the read order in
        // createFromParcel exactly.
        dest.writeString(accountTypeIdentifier);
        dest.writeString(tokenKey);
        dest.writeString(tokenSecret);
        dest.writeString(identifier);
        dest.writeString(userName);
    }

    public String getAccountTypeIdentifier() {
        return accountTypeIdentifier;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getUserName() {
        return userName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Required by the Parcelable contract to rebuild accounts; newArray lets typed Account arrays
     * be unmarshalled.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel source) {
            String accountTypeIdentifier = source.readString();
            String tokenKey = source.readString();
            String tokenSecret = source.readString();
            String identifier = source.readString();
            String userName = source.readString();
            return new Account(accountTypeIdentifier, tokenKey, tokenSecret, identifier, userName);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
