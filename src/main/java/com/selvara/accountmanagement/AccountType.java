/*
 * Serves as the base class for one kind of account. Subclasses supply the type identifier and the
 * network calls that obtain and check tokens, while this class manages the rows in the accounts
 * table. createAccount inserts a row, encrypting the token secret with KeyChain when the platform
 * supports it, then maps the new row through makeAccount. AccountStore.getAccounts also uses
 * makeAccount, which moves plaintext secrets to encrypted form, decrypts stored secrets and keeps
 * one Account object per row id in accountsById. The database helper is opened lazily from the
 * store's database name.
 */
package com.selvara.accountmanagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvara.accountmanagement.db.AccountContract;
import com.selvara.rest2.Future;

import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds  account-type specific logic
 * Must manage the account entries
 */
public abstract class AccountType {
    private static final Logger logger = LoggerFactory.getLogger(AccountType.class);
    private final Context context;
    private AccountsDbHelper dbHelper = null;
    /**
     * Keyed by the row's _ID, so repeated reads of the same row refresh and return the same
     * Account object.
     */
    private Map<Long, Account> accountsById = new HashMap<>();
    private final AccountStore store;
    AccountStore getStore() {
        return store;
    }


    public AccountType(Context context, AccountStore store) {
        this.context = context;
        this.store = store;
    }

    public abstract String getIdentifier();

    /**
     * Retrieve an access token for an account of this type
     *
     * @param userContext The user info used to obtain the token
     * @return A future returning an Account
     */
    public abstract Future<Account> requestAccessToken(Map<String, Object> userContext);

    public abstract Future<Boolean> checkAccessToken(Account account);

    @Nullable
    Account makeAccount(Cursor cursor) {
        Long identifier = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        String accountTypeIdentifier = cursor.getString(cursor.getColumnIndex(AccountContract.AccountEntry.COLUMN_ACCOUNT_TYPE));
        String tokenKey = cursor.getString(cursor.getColumnIndex(AccountContract.AccountEntry.COLUMN_TOKEN_KEY));
        String tokenSecret = cursor.getString(cursor.getColumnIndex(AccountContract.AccountEntry.COLUMN_TOKEN_SECRET));
        String accountIdentifier = cursor.getString(cursor.getColumnIndex(AccountContract.AccountEntry.COLUMN_IDENTIFIER));
        String username = cursor.getString(cursor.getColumnIndex(AccountContract.AccountEntry.COLUMN_USERNAME));
        String encryptedTokenSecret = cursor.getString(cursor.getColumnIndex(AccountContract.AccountEntry.COLUMN_TOKEN_SECRET_ENCRYPTED));
        // A row with a plaintext secret and no encrypted one is rewritten to hold only the
        // encrypted form. The local tokenSecret keeps its plaintext, so this call still returns
        // the account, and because encryptedTokenSecret is still empty the decrypt branch below is
        // skipped on this pass.
        if ((encryptedTokenSecret == null || encryptedTokenSecret.isEmpty()) && tokenSecret != null && !tokenSecret.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && KeyChain.isEncryptionSupported(context)) {
            // if tokenSecret non null and encrypted null, update to encrypted and set secret to null
            KeyChain keyChain = new KeyChain(context);
            try {
                String encrypted = keyChain.encrypt(tokenSecret);
                ContentValues updateValues = new ContentValues();
                updateValues.putNull(AccountContract.AccountEntry.COLUMN_TOKEN_SECRET);
                updateValues.put(AccountContract.AccountEntry.COLUMN_TOKEN_SECRET_ENCRYPTED, encrypted);
                AccountContract.AccountEntry.update(getDbHelper().getWritableDatabase(), identifier, updateValues);
            } catch (KeyStoreException | KeyChain.EncryptionException e) {
                // On failure the row stays in plaintext and the plaintext secret is still used.
                logger.error("can't migrate from non encrypted to encrypted", e);
            }
        }
        // When encryption is unavailable, a row stored encrypted-only keeps a null tokenSecret, so
        // the pair check below drops it whenever a token key is present.
        if (encryptedTokenSecret != null && !encryptedTokenSecret.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && KeyChain.isEncryptionSupported(context)) {
            // if encryptedTokenSecret is not null, try to decrypt, and set as tokenSecret
            KeyChain keyChain = new KeyChain(context);
            try {
                tokenSecret = keyChain.decrypt(encryptedTokenSecret);
            } catch (KeyStoreException | KeyChain.EncryptionException e) {
                // recover from the case where the token can't be decrypted anymore
                AccountContract.AccountEntry.delete(getDbHelper().getWritableDatabase(), identifier.longValue());
                accountsById.remove(identifier);
            }
        }
        Boolean hasTokenKey = tokenKey != null && !tokenKey.isEmpty();
        Boolean hasSecret = tokenSecret != null && !tokenSecret.isEmpty();
        // A usable row has both a token key and a secret, or neither. For example, a key of "k"
        // with a null secret returns null and evicts any cached object.
        if (!((hasTokenKey && hasSecret) || (!hasTokenKey && !hasSecret))) {
            accountsById.remove(identifier);
            return null;
        }
        Account account = accountsById.get(identifier);
        // The cached object under this row id belongs to a different account, so it is replaced
        // rather than updated.
        if (account != null && !account.getIdentifier().equals(accountIdentifier)) {
            accountsById.remove(identifier);
            account = null;
        }
        if (account == null) {
            account = new Account(accountTypeIdentifier, tokenKey, tokenSecret, accountIdentifier, username);
            accountsById.put(identifier, account);
        } else {
            // The object is updated in place so holders of an earlier reference see the current
            // tokens and user name.
            account.setTokenKey(tokenKey);
            account.setTokenSecret(tokenSecret);
            account.setUserName(username);
        }
        return account;
    }

    AccountsDbHelper getDbHelper() {
        if (dbHelper == null) {
            // Opened on first use; a null database name from an in-memory store gives an in-memory
            // database.
            dbHelper = new AccountsDbHelper(context, store.getDatabaseName());
        }
        return dbHelper;
    }

    public Context getContext() {
        return this.context;
    }

    public void removeAccount(Account account) {
        // Deletes by type and account identifier, so every matching row is removed; the count is
        // logged.
        int count = AccountContract.AccountEntry.delete(getDbHelper().getWritableDatabase(), account.getAccountTypeIdentifier(), account.getIdentifier());
        logger.info(String.format("deleted %d accounts with type identifier %s", count, account.getAccountTypeIdentifier()));
    }

    @SuppressWarnings("WeakerAccess")
    public Account createAccount(@NonNull String accountIdentifier, @Nullable String tokenKey, @Nullable String tokenSecret, @NonNull String userName) {
        Boolean hasTokenKey = tokenKey != null && !tokenKey.isEmpty();
        Boolean hasSecret = tokenSecret != null && !tokenSecret.isEmpty();
        // This is the same key/secret pairing rule as in makeAccount, but here it is enforced by
        // throwing.
        if (!((hasTokenKey && hasSecret) || (!hasTokenKey && !hasSecret))) {
            throw new IllegalArgumentException("Create account with both token key + secret, or none of them");
        }
        String encryptedTokenSecret = null;
        // Only a non-null secret is encrypted; on success the plaintext column is written as null.
        // If encryption fails, the secret is stored in plaintext.
        if (tokenSecret != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && KeyChain.isEncryptionSupported(context)) {
            KeyChain keyChain = new KeyChain(context);
            try {
                encryptedTokenSecret = keyChain.encrypt(tokenSecret);
                tokenSecret = null;
            } catch (KeyStoreException | KeyChain.EncryptionException e) {
                logger.error("Can't encrypt token secret", e);
            }
        }
        Cursor cursor = AccountContract.AccountEntry.create(getDbHelper().getWritableDatabase(), getIdentifier(), accountIdentifier, tokenKey, tokenSecret, userName, encryptedTokenSecret);
        // One moveToNext positions the cursor on the row that create returned.
        cursor.moveToNext();
        Account account = makeAccount(cursor);
        cursor.close();
        // A null here means the fresh row failed decryption or the pair check, so the row is
        // removed to leave no half-created account.
        if (account == null) {
            AccountContract.AccountEntry.delete(getDbHelper().getWritableDatabase(), getIdentifier(), accountIdentifier);
            throw new RuntimeException("Can't decrypt a token secret we just encrypted. Should not happen");
        }
        logger.info("created account with type identifier {}, identifier {}, token key {}, username {}", getIdentifier(), accountIdentifier, tokenKey, userName);
        return account;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the lazily opened helper when the object is collected.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.finalize();
    }

    /**
     * AccountStore calls make once per identifier per thread and caches the result.
     */
    public interface Factory {
        @NonNull
        AccountType make(Context context, AccountStore store);
    }
}
