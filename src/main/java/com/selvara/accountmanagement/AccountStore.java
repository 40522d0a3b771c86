/*
 * Acts as the registry and entry point for account types. Callers register one factory per type
 * identifier, then getAccountType lazily builds one AccountType per identifier per thread through
 * that factory and caches it. Listing, removing, requesting tokens and checking tokens are all
 * routed to the matching AccountType, which owns the SQLite rows. The store name selects the
 * database file, and inMemoryStore passes a null name, which SQLiteOpenHelper treats as an
 * in-memory database.
 */
package com.selvara.accountmanagement;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvara.accountmanagement.db.AccountContract;
import com.selvara.rest2.Future;
import com.selvara.rest2.ServiceFuture;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds all the account-related logic
 */
public class AccountStore {
    static final String DEFAULT_STORE_NAME = "Default";
    private static final AccountStore instance = new AccountStore(DEFAULT_STORE_NAME);
    @Nullable
    private final String name;
    /**
     * Shared across threads; a factory must be registered before the first getAccountType call for
     * its identifier, or that call throws.
     */
    private Map<String, AccountType.Factory> factories = new HashMap<>();
    /**
     * Each thread gets its own AccountType instance per identifier, and with it its own database
     * helper and account cache.
     */
    private ThreadLocal<Map<String, AccountType>> accountTypes = new ThreadLocal<>();

    private AccountStore(@Nullable String name) {
        this.name = name;
    }

    public static AccountStore getDefault() {
        return instance;
    }

    public static AccountStore inMemoryStore() {
        return new AccountStore(null);
    }

    public String getName() {
        return name;
    }

    @NonNull
    public AccountType getAccountType(@NonNull String identifier, @NonNull Context context) {
        // The map is created on a thread's first call, so a type built on one thread is never
        // handed to another.
        Map<String, AccountType> map = accountTypes.get();
        if (map == null) {
            map = new HashMap<>();
            accountTypes.set(map);
        }
        AccountType accountType = map.get(identifier);
        if (accountType == null) {
            if (factories.containsKey(identifier)) {
                accountType = factories.get(identifier).make(context, this);
                map.put(identifier, accountType);
            } else {
                // An unregistered identifier throws rather than returning null, which keeps the
                // @NonNull contract.
                throw new IllegalStateException(String.format("No registered factory for account type '%s'", identifier));
            }
        }
        return accountType;
    }

    public List<Account> getAccounts(AccountType accountType) {
        // Each row goes through makeAccount, which returns null for rows with a mismatched
        // key/secret pair or an undecryptable secret; those rows are skipped.
        Cursor cursor = AccountContract.AccountEntry.all(accountType.getDbHelper().getReadableDatabase(), accountType.getIdentifier());
        List<Account> res = new ArrayList<>();
        while (cursor.moveToNext()) {
            Account account = accountType.makeAccount(cursor);
            if (account != null) {
                res.add(account);
            }
        }
        cursor.close();
        return res;
    }

    public void removeAccount(Account account, Context context) {
        getAccountType(account.getAccountTypeIdentifier(), context).removeAccount(account);
    }

    public Future<Account> requestAccessToken(AccountType accountType, Map<String, Object> userInfo) {
        // Forward
        return accountType.requestAccessToken(userInfo);
    }

    /**
     * Check a token validity
     *
     * @param context The app context
     * @return A future whose success value tells whether the account is valid
     */
    @NonNull
    public Future<Boolean> checkAccount(@NonNull Account account, @NonNull Context context) {
        final Future<Boolean> future = getAccountType(account.getAccountTypeIdentifier(), context).checkAccessToken(account);
        // A separate future lets errors be remapped; cancelling either future cancels the other
        // through doCancel and onCancel.
        final Future<Boolean> ret = new Future<Boolean>() {
            @Override
            protected void doCancel() {
                future.cancel(true);
            }
        };
        future.onCancel(new Future.OnCancelListener() {
            @Override
            public void onCancel() {
                ret.cancel(true);
            }
        }).onError(new Future.OnErrorListener() {
            @Override
            public void onError(Exception e) {
                try {
                    // Rethrowing lets the catch clauses dispatch on the exception's runtime type.
                    throw e;
                } catch (ServiceFuture.HttpError httpError) {
                    // An HTTP 401 means the server rejected the token, so the account is reported
                    // as invalid rather than as an error. For example, 401 gives succeed(false),
                    // while 500 or any non-HTTP exception fails ret.
                    if (httpError.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        ret.succeed(false);
                    } else {
                        ret.fail(httpError);
                    }
                } catch (Exception error) {
                    ret.fail(error);
                }
            }
        }).onResponse(new Future.OnResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                ret.succeed(response);
            }
        });
        return ret;
    }

    public void registerAccountType(@NonNull String identifier, @NonNull AccountType.Factory factory) {
        // Duplicates throw, so each identifier keeps the first factory registered for it.
        if (factories.containsKey(identifier)) {
            throw new IllegalStateException(String.format("Factory for account type with identifier '%s' already registered", identifier));
        }
        factories.put(identifier, factory);
    }

    public String getDatabaseName() {
        // Null for in-memory stores. For example, a name of "Work" yields
        // "com.selvara.accounts.db.Work", while the default store uses the unsuffixed name.
        if (name == null) {
            return null;
        }
        if (name != DEFAULT_STORE_NAME) {
            return "com.selvara.accounts.db." + name;
        } else {
            return "com.selvara.accounts.db";
        }
    }
}
