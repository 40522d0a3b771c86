/*
 * Keeps one process-wide session with the IMA account service: it decides at startup whether a
 * stored account is still usable, logs users in and out, and notifies registered observers.
 * bootstrap first moves credentials out of the deprecated account store when the new store is
 * empty, and otherwise checks the first stored account's access token. On success it builds an
 * IMADocument and loads the current user before reporting Dashboard. That document is the shared
 * state: getDocument throws until bootstrap has set it and logout dereferences it, so logout must
 * only follow a successful bootstrap. Every future comes from one factory, which cancel addresses
 * by tag.
 */
package com.obdalia.remote.core.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obdalia.remote.core.account.model.DeprecatedIMARemoteAccount;
import com.obdalia.remote.core.account.model.IMAAccountType;
import com.obdalia.remote.core.model.User;
import com.obdalia.remote.core.model.UserForm;
import com.selvara.accountmanagement.Account;
import com.selvara.accountmanagement.AccountStore;
import com.selvara.accountmanagement.AccountType;
import com.selvara.rest2.Future;
import com.selvara.rest2.ServiceFuture;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class IMAService {

    private final String LOG_TAG = IMAService.class.getCanonicalName();

    /**
     * Result of bootstrap: Welcome when no usable account exists or its credentials are rejected,
     * Dashboard once the current user has been loaded.
     */
    public enum BootstrapState {
        Welcome, Dashboard
    }

    /**
     * Wraps an InputStream as an OkHttp request body, with a media type constant for JPEG uploads.
     */
    public static class RequestBodyUtil {
        public static MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

        /**
         * writeTo reads the stream to its end and then closes it, so the body can be written once
         * only; a retried write would find the stream already closed.
         */
        public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    // Unknown until the stream is read: available() counts only the bytes
                    // readable without blocking, which may be fewer than the full payload.
                    return -1;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;
                    try {
                        source = Okio.source(inputStream);
                        sink.writeAll(source);
                    } finally {
                        // Runs in finally, so the source and its underlying stream are closed even
                        // when writing to the sink throws.
                        Util.closeQuietly(source);
                    }
                }
            };
        }
    }

    /**
     * Observers are held only through weak references, so a caller must keep its own strong
     * reference to go on receiving callbacks.
     */
    public interface Observer {
        /**
         * Called when a user is successfully logged in
         *
         * @param account User account
         */
        public void onLogin(Account account);

        /**
         * Called when a user is successfully logged out
         *
         * @param account User account
         */
        public void onLogout(Account account);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation guarantees the constructor runs only once.
     */
    private static class SingletonHolder {
        public static IMAService instance = new IMAService();
    }

    /**
     * mDocument is assigned before readMe completes, so this can return true while the user load
     * is still pending; it goes back to false if that load fails or on logout.
     */
    public boolean isReady() {
        return mDocument != null;
    }

    public IMADocument getDocument() {
        if (!isReady())
            throw new IllegalStateException("Can't give a document before we're ready. Please check with isReady(), and register as an observer.");
        return mDocument;
    }

    @NonNull
    public static IMAService getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Set only by bootstrap; cleared by onLogout and by the bootstrap failure paths.
     */
    private IMADocument mDocument;

    /**
     * All futures come from this factory so that cancel can reach them by tag.
     */
    private Future.Factory factory = new Future.Factory();

    private IMAService() {
        // The IMA account type is looked up by this identifier everywhere; it is built on the
        // application context of the context it is first asked for with.
        AccountStore.getDefault().registerAccountType(IMAAccountType.IDENTIFIER, new AccountType.Factory() {
            @NonNull
            @Override
            public AccountType make(Context context, AccountStore store) {
                return new IMAAccountType(context.getApplicationContext(), store);
            }
        });
    }

    /**
     * Try to bootstrap IMA Service
     */
    @NonNull
    public Future<BootstrapState> bootstrap(@NonNull final Context context) {

        AccountStore accountStore = AccountStore.getDefault();
        final AccountType accountType = accountStore.getAccountType(IMAAccountType.IDENTIFIER, context);

        List<Account> accounts = accountStore.getAccounts(accountType);
        /**
         * If no accounts on new API then check if account present in deprecated API
         */
        if (accounts.isEmpty()) {
            /**
             * Look for deprecated account
             */
            final DeprecatedIMARemoteAccount deprecatedAccount = DeprecatedIMARemoteAccount.getOauthUserAccount(context);
            if (deprecatedAccount != null) {
                // Fully qualified because it shares its simple name with the new AccountStore
                // imported above.
                final com.selvara.authentication.account.AccountStore deprecatedAccountStore = com.selvara.authentication.account.AccountStore.get(context);

                String username = deprecatedAccountStore.getUserData(deprecatedAccount.getAccount(), DeprecatedIMARemoteAccount.USERNAME_KEY);
                String password = deprecatedAccountStore.getUserData(deprecatedAccount.getAccount(), DeprecatedIMARemoteAccount.PASSWORD_KEY);

                /**
                 * Create an account using the IMA Account type, using the retrieved username / password.
                 */
                IMAAccountType.Options options = new IMAAccountType.Options(accountType.getContext());
                options.setUsername(username);
                options.setPassword(password);

                // When either credential is empty the deprecated account is removed at once, and
                // bootstrap falls through with an empty account list to Welcome.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    final Future<BootstrapState> future = factory.make();
                    accountType.requestAccessToken(options.build()).onResponse(new Future.OnResponseListener<Account>() {
                        @Override
                        public void onResponse(Account account) {
                            // A null account from the token request means no session could be
                            // made, which is reported as Welcome rather than as a failure.
                            if (account == null) {
                                future.succeed(BootstrapState.Welcome);
                            } else {
                                // The document is published before readMe finishes and set back to
                                // null if readMe fails, so a failed load leaves isReady false.
                                mDocument = new IMADocument(account);
                                mDocument.readMe().onResponse(new Future.OnResponseListener<User>() {
                                    @Override
                                    public void onResponse(User result) {
                                        future.succeed(BootstrapState.Dashboard);
                                    }
                                }).onError(new Future.OnErrorListener() {
                                    @Override
                                    public void onError(Exception e) {
                                        future.fail(e);
                                        mDocument = null;
                                    }
                                });
                            }

                            // Runs after any response, null account or not, so the deprecated
                            // account is dropped once migration is settled; the onError path below
                            // never removes it, so a failed request is retried on the next
                            // bootstrap.
                            deprecatedAccountStore.removeAccount(deprecatedAccount.getAccount());
                        }
                    }).onError(new Future.OnErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            ServiceFuture.HttpError error;
                            if (e instanceof ServiceFuture.HttpError)
                                error = (ServiceFuture.HttpError) e;
                            else
                                error = null;

                            // A 401 means the migrated credentials were rejected, so bootstrap
                            // ends on Welcome; any other error fails the future.
                            if (error != null && error.getCode() == 401) {
                                future.succeed(BootstrapState.Welcome);
                            } else {
                                future.fail(e);
                                mDocument = null;
                            }

                        }
                    });

                    return future;
                } else {
                    deprecatedAccountStore.removeAccount(deprecatedAccount.getAccount());
                }
            }
        }

        // Also reached after a migration attempt that was skipped because of empty credentials.
        if (accounts.isEmpty()) {
            return factory.makeSuccess(BootstrapState.Welcome);
        }

        /**
         * Only one IMA account is expected, so the first one is used.
         */
        final Account account = accounts.get(0);

        final Future<BootstrapState> future = factory.make();

        // Only the first account's token is checked; any other stored accounts are ignored.
        accountType.checkAccessToken(account)
                .onResponse(new Future.OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                        // An invalid token removes the account and notifies observers through
                        // onLogout before Welcome is reported.
                        if (!result) {
                            onLogout(context, account);
                            future.succeed(BootstrapState.Welcome);
                        } else {
                            mDocument = new IMADocument(account);
                            mDocument.readMe().onResponse(new Future.OnResponseListener<User>() {
                                @Override
                                public void onResponse(User result) {
                                    future.succeed(BootstrapState.Dashboard);
                                }
                            }).onError(new Future.OnErrorListener() {
                                @Override
                                public void onError(Exception e) {
                                    future.fail(e);
                                    mDocument = null;
                                }
                            });
                        }
                    }
                }).onError(new Future.OnErrorListener() {
            @Override
            public void onError(Exception e) {
                ServiceFuture.HttpError error;
                if (e instanceof ServiceFuture.HttpError)
                    error = (ServiceFuture.HttpError) e;
                else
                    error = null;

                // A 401 is handled like an invalid token: the account is removed and bootstrap
                // reports Welcome instead of failing.
                if (error != null && error.getCode() == 401) {
                    onLogout(context, account);
                    future.succeed(BootstrapState.Welcome);
                } else {
                    future.fail(e);
                    mDocument = null;
                }
            }
        });

        return future;
    }

    /**
     * Removes the account, tells observers, then clears the local database and drops the document;
     * observers run before mDocument is nulled, so they can still reach it during the callback.
     */
    private void onLogout(Context context, Account account) {
        AccountStore accountStore = AccountStore.getDefault();
        accountStore.removeAccount(account, context);

        // Iterates over a copy so an observer may add or remove observers inside its callback
        // without a ConcurrentModificationException; cleared references are skipped but stay in
        // the list.
        for (WeakReference<Observer> observerWeakReference : new ArrayList<WeakReference<Observer>>(observers)) {
            if (observerWeakReference.get() != null)
                observerWeakReference.get().onLogout(account);
        }

        if (mDocument != null) {
            mDocument.clearDatabase();
            mDocument = null;
        }
    }

    /**
     * Same copy-and-skip pattern as onLogout; the account passed is the one the login future
     * succeeded with.
     */
    private void onLogin(Context context, Account account) {
        for (WeakReference<Observer> observerWeakReference : new ArrayList<WeakReference<Observer>>(observers)) {
            if (observerWeakReference.get() != null)
                observerWeakReference.get().onLogin(account);
        }
    }

    /**
     * Add observer which will be notified when user is successfully logged in or out
     *
     * @param observer Observer instance
     */
    public void addObserver(@NonNull Observer observer) {
        // Adding the same observer twice makes two entries, and it is then notified twice.
        observers.add(new WeakReference<Observer>(observer));
    }

    /**
     * Remove observer added previously
     *
     * @param observer Observer instance
     */
    public void removeObserver(@NonNull Observer observer) {
        // Matches by identity; when an observer was added more than once the loop keeps the last
        // match, so only that one entry is removed per call.
        WeakReference<Observer> weakReference = null;
        for (WeakReference<Observer> observerWeakReference : observers) {
            if (observerWeakReference.get() == observer)
                weakReference = observerWeakReference;
        }

        if (weakReference != null)
            observers.remove(weakReference);
    }

    /**
     * Kept in order of addition, which is also the order of notification.
     */
    private List<WeakReference<Observer>> observers = new ArrayList<>();

    // Public API

    /**
     * Login using username and password as authentication method
     *
     * @param context  App running context
     * @param userForm Form containing username and password to login
     * @return Future of account from API
     */
    public Future<Account> login(@NonNull final Context context, @NonNull final UserForm userForm) {

        AccountStore accountStore = AccountStore.getDefault();
        final AccountType accountType = accountStore.getAccountType(IMAAccountType.IDENTIFIER, context);

        final IMAAccountType imaAccountType;
        if (accountType instanceof IMAAccountType) {
            imaAccountType = (IMAAccountType) accountType;
        } else {
            imaAccountType = null;
        }

        // login works only when the registered account type is an IMAAccountType; otherwise it
        // throws before any request is made.
        if (imaAccountType == null)
            throw new IllegalStateException("invalid account (not an IMA one)");

        final Future<Account> future = factory.make();

        // We check data
        Future<Boolean> userFuture = imaAccountType.createUser(userForm);
        // The Boolean result is not inspected; any successful response leads on to the token
        // request.
        userFuture.onResponse(new Future.OnResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                // If account is valid we get the access token
                IMAAccountType.Options accountOptions = new IMAAccountType.Options(accountType.getContext());
                // Credentials come from the form's cleaned data and are cast to String, so the
                // form must have validated both fields before this runs.
                accountOptions.setUsername((String) userForm.getCleanedData().get(UserForm.USERNAME));
                accountOptions.setPassword((String) userForm.getCleanedData().get(UserForm.PASSWORD));

                accountType.requestAccessToken(accountOptions.build()).onResponse(new Future.OnResponseListener<Account>() {
                    @Override
                    public void onResponse(Account result) {
                        future.succeed(result);
                    }
                }).onError(new Future.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        future.fail(e);
                    }
                });
            }
        }).onError(new Future.OnErrorListener() {
            @Override
            public void onError(Exception e) {
                future.fail(e);
            }
        });

        // Attached after the request chain, so observers hear onLogin only when the future
        // succeeds; errors notify nobody. login does not create the document, so getDocument still
        // needs a bootstrap.
        future.onResponse(new Future.OnResponseListener<Account>() {
            @Override
            public void onResponse(Account result) {
                onLogin(context, result);
            }
        });

        return future;
    }

    public void logout(final @NonNull Context context) {

        // Dereferences mDocument without a check, so calling logout before a successful bootstrap,
        // or twice, throws a NullPointerException.
        final Account account = mDocument.getAccount();

        // The remote logout is not awaited: its result is only logged, and the local logout below
        // runs straight away.
        mDocument.logout().onResponse(new Future.OnResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                Log.i(this.getClass().getCanonicalName(), "Logout successful");
            }
        });

        onLogout(context, account);
    }

    public void cancel(Object sender) {
        factory.cancelTag(sender);
    }
}
