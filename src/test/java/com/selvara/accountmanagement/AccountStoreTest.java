/*
 * Checks AccountStore and IMAAccountType: creating, listing and removing accounts, and how the
 * token secret is kept in the account table with and without an AndroidKeyStore provider
 * installed. storedSecrets reads the plain and encrypted secret columns straight from the type's
 * database to see which one was filled. The last test covers the older accounts kept in the
 * Android AccountManager through DeprecatedIMARemoteAccount.
 */
package com.selvara.accountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.obdalia.remote.AppTestCase;
import com.obdalia.remote.core.account.model.DeprecatedIMARemoteAccount;
import com.obdalia.remote.core.account.model.IMAAccountType;

import org.junit.After;
import org.junit.Test;

import java.security.KeyStore;
import java.security.Security;
import java.util.List;

import standin.AndroidKeyStoreProvider;

public class AccountStoreTest extends AppTestCase {

    @After
    public void removeKeyStore() {
        // secretsAreEncryptedWithTheKeyStore adds this provider to the process-wide Security list.
        // Removing it after every test keeps the other tests on the path without a keystore.
        Security.removeProvider("AndroidKeyStore");
    }

    /** A new store with the IMA account type registered, as IMAService registers it on the default one. */
    private static AccountStore inMemoryStore() {
        AccountStore store = AccountStore.inMemoryStore();
        // The factory builds an IMAAccountType bound to the given context and store when the type
        // is asked for.
        store.registerAccountType(IMAAccountType.IDENTIFIER, new AccountType.Factory() {
            @NonNull
            @Override
            public AccountType make(Context context, AccountStore store) {
                return new IMAAccountType(context, store);
            }
        });
        return store;
    }

    private static String[] storedSecrets(AccountType type) {
        try (Cursor cursor = type.getDbHelper().getReadableDatabase().rawQuery("SELECT token_secret, token_secret_encrypted FROM account", null)) {
            // Only the first row is read, so at least one account must exist when this is called.
            cursor.moveToFirst();
            return new String[]{cursor.getString(0), cursor.getString(1)};
        }
    }

    @Test
    public void accountsAreStoredListedAndRemoved() {
        // The same checks run on a fresh in-memory store and on the default one.
        for (AccountStore store : new AccountStore[]{inMemoryStore(), AccountStore.getDefault()}) {
            AccountType type = store.getAccountType(IMAAccountType.IDENTIFIER, app);
            assertTrue(type instanceof IMAAccountType);
            // Asking for the type twice gives back the same instance.
            assertSame(type, store.getAccountType(IMAAccountType.IDENTIFIER, app));
            Account account = type.createAccount("jean", "key-1", "secret-1", "Jean");
            List<Account> accounts = store.getAccounts(type);
            assertEquals(1, accounts.size());
            assertEquals("key-1", accounts.get(0).getTokenKey());
            assertEquals("secret-1", accounts.get(0).getTokenSecret());
            // With no keystore provider installed, the secret is stored as plain text in
            // token_secret.
            assertEquals("secret-1", storedSecrets(type)[0]);

            store.removeAccount(account, app);
            assertTrue(store.getAccounts(type).isEmpty());
        }
    }

    @Test
    public void secretsAreEncryptedWithTheKeyStore() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        AccountStore store = inMemoryStore();
        AccountType type = store.getAccountType(IMAAccountType.IDENTIFIER, app);
        type.createAccount("jean", "key-1", "secret-1", "Jean");

        String[] stored = storedSecrets(type);
        // With the provider installed, only the encrypted column is filled, and reading the
        // account decrypts it back.
        assertNull(stored[0]);
        assertNotNull(stored[1]);
        assertEquals("secret-1", store.getAccounts(type).get(0).getTokenSecret());

        // A secret that no longer decrypts drops its row.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting the entry under the first listed alias leaves the stored secret impossible to
        // decrypt.
        keyStore.deleteEntry(keyStore.aliases().nextElement());
        assertTrue(store.getAccounts(type).isEmpty());
        try (Cursor cursor = type.getDbHelper().getReadableDatabase().rawQuery("SELECT * FROM account", null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void deprecatedAccountsAreReadFromTheAccountManager() {
        DeprecatedIMARemoteAccount dummy = DeprecatedIMARemoteAccount.getOauthUserAccount(app);
        assertEquals(DeprecatedIMARemoteAccount.ACCOUNT_TYPE, dummy.getAccount().type);
        // The older store class is named in full because this package has its own AccountStore.
        com.selvara.authentication.account.AccountStore deprecatedStore = com.selvara.authentication.account.AccountStore.get(app);
        // With no stored account, getOauthUserAccount still returns an account of the deprecated
        // type, and that account has no username.
        assertNull(deprecatedStore.getUserData(dummy.getAccount(), DeprecatedIMARemoteAccount.USERNAME_KEY));

        android.accounts.Account stored = new android.accounts.Account("anne", DeprecatedIMARemoteAccount.ACCOUNT_TYPE);
        AccountManager.get(app).addAccountExplicitly(stored, null, null);
        // configureCredentials saves the username and password as user data under USERNAME_KEY and
        // PASSWORD_KEY, which are read back below.
        new DeprecatedIMARemoteAccount(stored).configureCredentials(app, "anne", "secret");
        DeprecatedIMARemoteAccount found = DeprecatedIMARemoteAccount.getOauthUserAccount(app);
        assertEquals(stored, found.getAccount());
        assertEquals("anne", deprecatedStore.getUserData(found.getAccount(), DeprecatedIMARemoteAccount.USERNAME_KEY));
        assertEquals("secret", deprecatedStore.getUserData(found.getAccount(), DeprecatedIMARemoteAccount.PASSWORD_KEY));

        deprecatedStore.removeAccount(found.getAccount());
        // After removal, no account of the deprecated type is left.
        assertEquals(0, deprecatedStore.getAccountsByType(DeprecatedIMARemoteAccount.ACCOUNT_TYPE).length);
    }
}
