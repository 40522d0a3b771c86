/*
 * Wraps one signed-in account and gives it a REST client and a local object store. The constructor
 * builds an OAuth-signing HTTP client, routes image loading through it, opens the persistent
 * store, and registers itself in the store's context. Each request method builds a URL from the
 * configured host, creates an OkHttp call tagged with the document, and passes it to the future
 * factory with a response parser and, often, a transformer. The collection parser feeds the
 * response through a parse, decode, map and merge pipeline that writes objects into the store and
 * yields their URIs, which transformers turn into managed objects of the shared context.
 * Parcelling writes only the account, so unparcelling rebuilds everything through the same
 * constructor.
 */
package com.obdalia.remote.core.service;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obdalia.remote.core.IMA;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.account.model.IMAAccountType;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.model.IMRemoteORMSQLiteMigrator;
import com.obdalia.remote.core.model.Panel;
import com.obdalia.remote.core.model.User;
import com.obdalia.remote.core.model.UserForm;
import com.obdalia.remote.core.service.worker.DelegationMapper;
import com.obdalia.remote.core.service.worker.PanelMapper;
import com.obdalia.remote.core.service.worker.UserMapper;
import com.obdalia.remote.core.ui.utils.LoggingInterceptor;
import com.selvara.accountmanagement.Account;
import com.selvara.accountmanagement.AccountStore;
import com.selvara.accountmanagement.AccountType;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObject;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.PersistentStoreCoordinator;
import com.selvara.orm.QuerySet;
import com.selvara.rest2.Future;
import com.selvara.rest2.ServiceFuture;
import com.selvara.rest2.orm.mapper.worker.BaseORMMapper;
import com.selvara.rest2.orm.merger.ORMMergerStage;
import com.selvara.rest2.resourceprocessor.decoder.DefaultDecoderStage;
import com.selvara.rest2.resourceprocessor.fetcher.FetchedData;
import com.selvara.rest2.resourceprocessor.mapper.BasicMapperStage;
import com.selvara.rest2.resourceprocessor.parser.DefaultParserStage;
import com.selvara.rest2.resourceprocessor.parser.ParserStageException;
import com.selvara.rest2.resourceprocessor.pipeline.DefaultPipeline;
import com.selvara.rest2.support.OAuthNetworkInterceptor;
import com.selvara.rest2.support.OkHttpOAuthConsumer;
import com.selvara.rest2.support.UserAgentInterceptor;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.signature.HmacSha1MessageSigner;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IMADocument implements Parcelable {
    private final static String LOG_TAG = IMADocument.class.getName();

    /**
     * Key under which the constructor stores a weak reference to the document in the context
     * extras; getInstance reads the same key back.
     */
    private static final String DOCUMENT_EXTRA = "ima_document_extras";
    /**
     * Given to setPersistentStoreVersion in the constructor, together with
     * IMRemoteORMSQLiteMigrator.
     */
    private final static int PERSISTENT_STORE_VERSION = 4;

    private final OkHttpClient httpClient;
    private final Configuration configuration;
    private final ServiceFuture.Factory factory;
    private final PersistentStoreCoordinator psc;
    private final Account account;
    /**
     * The single context that every transformer below reads from and saves through, so objects
     * merged by the pipeline are looked up here by URI.
     */
    private final ManagedObjectContext managedObjectContext;

    @Nullable
    public static IMADocument getInstance(ManagedObject managedObject) {
        // The reference is weak, so the context's extras do not keep the document alive; the
        // result is null when the context has no entry or the document has been collected.
        WeakReference<IMADocument> documentWeakReference = (WeakReference<IMADocument>) managedObject.getManagedObjectContext().getExtras().get(DOCUMENT_EXTRA);
        return documentWeakReference == null ? null : documentWeakReference.get();
    }

    /**
     * Deletes every object of every entity the coordinator knows, one object at a time through
     * delete(); the entities stay.
     */
    public void clearDatabase() {
        Collection<Entity> entities = psc.entities();
        for (Entity entity : entities) {
            QuerySet<ManagedObject> objectQuerySet = managedObjectContext.getObjects(entity.getName());
            for (ManagedObject managedObject : objectQuerySet.result()) {
                managedObject.delete();
            }
        }
    }

    @NonNull
    public User getCurrentUser() {
        // Reads at most one User row and treats it as the current user; throws
        // IllegalStateException when the store holds none, such as when no user has been merged
        // yet.
        QuerySet<User> userQuerySet = new QuerySet<User>(managedObjectContext, "User").limit(1);
        List<User> users = userQuerySet.result();
        if (users.isEmpty()) {
            throw new IllegalStateException("no user for a valid document");
        }
        return users.get(0);
    }

    /**
     * Both token parts must be set on the account, or a RuntimeException stops construction before
     * any client or store is created.
     */
    public IMADocument(Account account) {

        this.account = account;

        // Configuration
        this.configuration = Configuration.getCurrent();
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(configuration.getApiKey(), configuration.getApiSecret());
        final String tokenSecret = account.getTokenSecret();
        final String tokenKey = account.getTokenKey();
        if (tokenKey == null) {
            throw new RuntimeException("missing token key");
        }
        if (tokenSecret == null) {
            throw new RuntimeException("missing token secret");
        }
        consumer.setTokenWithSecret(tokenKey, tokenSecret);

        // The signer gets the token secret too, since HMAC-SHA1 signing combines the consumer
        // secret and the token secret into its key.
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setTokenSecret(tokenSecret);
        consumer.setMessageSigner(signer);


        // HTTP client
        this.httpClient = new OkHttpClient();
        Context applicationContext = IMA.getContext();
        // Network interceptors run in the order added, so the logging interceptor is innermost and
        // sees the request after the user agent and OAuth signature have been applied.
        this.httpClient.networkInterceptors().add(new UserAgentInterceptor(applicationContext));
        this.httpClient.networkInterceptors().add(new OAuthNetworkInterceptor(consumer));
        this.httpClient.networkInterceptors().add(new LoggingInterceptor());
        Picasso.Builder picassoBuilder = new Picasso.Builder(applicationContext);
        // Images are fetched through the same client, so image requests carry the same user agent
        // and OAuth signature.
        picassoBuilder.downloader(new OkHttpDownloader(this.httpClient));
        Picasso picasso = picassoBuilder.build();
        picasso.setLoggingEnabled(true);
        try {
            // Only the first document built in the process installs its loader; images for later
            // documents keep going through the first document's client.
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException ex) {
            // singleton instance already set: the loader built here is not used, so its threads
            // and cache are released
            picasso.shutdown();
        }

        this.psc = new PersistentStoreCoordinator(applicationContext, R.string.database_identifier).addDataModel("imaremote").setPersistentStoreVersion(PERSISTENT_STORE_VERSION).setPersistentStoreName("IMARemoteProvider").setMigrator(new IMRemoteORMSQLiteMigrator());
        this.managedObjectContext = new ManagedObjectContext(psc);

        // Makes the document reachable from any managed object of this context through
        // getInstance.
        managedObjectContext.putExtra(DOCUMENT_EXTRA, new WeakReference<>(this));

        this.factory = new ServiceFuture.Factory();
    }

    //region User related methods

    @NonNull
    public Future<User> readMe() {
        // appendPath("") after the last segment leaves a trailing slash, giving
        // host/api/1.0/accounts/me/; the other methods build their URLs the same way.
        final Uri.Builder builder = configuration.getHostName().buildUpon().appendPath("api").appendPath("1.0").appendPath("accounts").appendPath("me").appendPath("");
        // Tagging with this document lets its requests be identified, or cancelled by tag, through
        // the client.
        Request request = new Request.Builder().url(builder.build().toString()).tag(this).get().build();
        Call call = httpClient.newCall(request);
        // RestObjectParser keeps only the first URI the pipeline merged; the transformer turns it
        // into the User object of this document's context.
        return factory.makeFuture(call, new RestObjectParser(psc), new Future.Transformer<Uri, User>() {
            @Override
            public User transform(Uri uri) {
                return (User) getManagedObjectContext().getObject(uri);
            }
        });
    }

    public Future<Boolean> updateUser(UserForm form) {
        Uri uri = configuration.getHostName().buildUpon().appendPath("api").appendPath("1.0").appendPath("accounts").appendPath("me").appendPath("").build();
        // The account type is looked up from the default store by IMAAccountType.IDENTIFIER; any
        // other type makes the call throw IllegalStateException before a request is made.
        AccountType type = AccountStore.getDefault().getAccountType(IMAAccountType.IDENTIFIER, psc.getContext());
        IMAAccountType accountType = null;
        if (type instanceof IMAAccountType) {
            accountType = (IMAAccountType) type;
        }
        if (accountType == null) {
            throw new IllegalStateException("invalid account (not an IMA one)");
        }
        return accountType.createOrUpdateUser(httpClient, form, uri, true);
    }
    //endregion

    //region Delegation related methods
    @NonNull
    public Future<List<Delegation>> listDelegation() {
        // Uses API 2.0, while the account and redeem calls use 1.0 and 1.1.
        Uri.Builder builder = configuration.getHostName().buildUpon().appendPath("api").appendPath("2.0").appendPath("delegations").appendPath("");
        Request request = new Request.Builder().url(builder.build().toString()).tag(this).get().build();
        Call call = httpClient.newCall(request);
        return factory.makeFuture(call, new RestCollectionParser(psc), new Future.Transformer<List<Uri>, List<Delegation>>() {
            @Override
            public List<Delegation> transform(List<Uri> uris) {
                // Reconciles the current user's delegations with the server list. Example: the
                // user holds A and B and the server returns B and C; A has its user link cleared
                // and saved, then B and C are linked to the user.
                User currentUser = getCurrentUser();
                List<Delegation> uriList = getManagedObjectContext().getObjects(uris, Delegation.class);
                // detach existing delegations that are no longer returned
                for (Delegation existingDelegation : getCurrentUser().getOrderedDelegations()) {
                    if (!uriList.contains(existingDelegation)) {
                        existingDelegation.setRelatedObject("user", null);
                        existingDelegation.save();
                    }

                }
                for (ManagedObject managedObject : uriList) {
                    if (managedObject instanceof Delegation) {
                        Delegation delegation = (Delegation) managedObject;
                        delegation.setRelatedObject("user", currentUser);
                        // Flags the server left unset default to true; flags that already have a
                        // value are kept.
                        if (delegation.getLocalGeofencingEnabled() == null) {
                            delegation.setLocalGeofencingEnabled(true);
                        }
                        if (delegation.getIsInRegion() == null) {
                            delegation.setIsInRegion(true);
                        }
                        delegation.save();
                    }
                }
                // Looks the URIs up again after the saves, so the result follows the server's
                // order.
                return getManagedObjectContext().getObjects(uris, Delegation.class);
            }
        });
    }

    @NonNull
    public Future<Boolean> deleteDelegation(@NonNull String key) {
        // Sends DELETE to the delegation's key; StatusParser reports true for any status below 400
        // and ignores the body.
        Uri.Builder builder = configuration.getHostName().buildUpon().appendPath("api").appendPath("2.0").appendPath("delegations").appendPath(key).appendPath("");
        Request request = new Request.Builder().url(builder.build().toString()).tag(this).delete().build();
        Call call = httpClient.newCall(request);
        return factory.makeFuture(call, new StatusParser());
    }

    @NonNull
    public Future<Delegation> readDelegation(@NonNull String key) {
        Uri.Builder builder = configuration.getHostName().buildUpon().appendPath("api").appendPath("2.0").appendPath("delegations").appendPath(key).appendPath("");
        Request request = new Request.Builder().url(builder.build().toString()).tag(this).get().build();
        Call call = httpClient.newCall(request);
        return factory.makeFuture(call, new RestObjectParser(psc), new Future.Transformer<Uri, Delegation>() {
            @Override
            public Delegation transform(Uri uri) {
                // RestObjectParser returns null when the pipeline yields no URIs, so this guard
                // returns null instead of looking one up.
                return uri != null ? (Delegation) getManagedObjectContext().getObject(uri) : null;
            }
        });
    }

    @NonNull
    public Future<Boolean> redeemDelegation(@NonNull String token) {
        Uri.Builder builder = configuration.getHostName().buildUpon().appendPath("api").appendPath("1.1").appendPath("delegations").appendPath("redeem").appendPath("");
        // Redeems the token by POSTing it as a multipart form field named token.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("token", token).build();
        Request request = new Request.Builder().url(builder.build().toString()).tag(this).post(body).build();
        Call call = httpClient.newCall(request);
        return factory.makeFuture(call, new StatusParser());
    }
    //endregion

    //region Panels related helpers
    @NonNull
    public Future<Panel> readPanelState(@NonNull final Integer pk) {
        Uri.Builder builder = configuration.getHostName().buildUpon().appendPath("api").appendPath("2.0").appendPath("panels").appendPath(pk.toString()).appendPath("state").appendPath("");
        Request request = new Request.Builder().url(builder.build().toString()).tag(this).get().build();
        Call call = httpClient.newCall(request);
        return factory.makeFuture(call, new PanelStatusParser(), new Future.Transformer<String, Panel>() {
            @Override
            public Panel transform(String stateValue) {
                // Returns null, leaving the store unchanged, when no panel with this pk is stored;
                // otherwise the remote state string is turned into a local state and stored by its
                // ordinal.
                Panel panel = Panel.getPanelFromPk(getManagedObjectContext(), pk);
                if (panel != null) {
                    panel.setStateValue(Panel.getLocalStateFromRemoteValue(stateValue).ordinal());
                    panel.save();
                }
                return panel;
            }
        });
    }

    @NonNull
    public Future<Boolean> readPanelPartialSupport(@NonNull final Integer pk) {
        Uri.Builder builder = configuration.getHostName().buildUpon().appendPath("api").appendPath("2.0").appendPath("panels").appendPath(pk.toString()).appendPath("partial").appendPath("");
        Request request = new Request.Builder().url(builder.build().toString()).tag(this).get().build();
        Call call = httpClient.newCall(request);
        // The transformer passes the value through unchanged: true or false from the body's
        // partial field, false when the field is absent, null for a status of 400 or more or a
        // body that is not a JSON object.
        return factory.makeFuture(call, new PanelPartialStateParser(), new Future.Transformer<Boolean, Boolean>() {
            @Override
            public Boolean transform(Boolean state) {
                return state;
            }
        });
    }

    /**
     * PUTs the new state as a form field but leaves the stored panel unchanged; on a status below
     * 400 it returns the stored panel, otherwise null.
     */
    public Future<Panel> updatePanelState(@NonNull final Integer pk, @NonNull String stateValue) {
        Uri.Builder builder = configuration.getHostName().buildUpon().appendPath("api").appendPath("2.0").appendPath("panels").appendPath(pk.toString()).appendPath("state").appendPath("");
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("state", stateValue).build();
        Request request = new Request.Builder().url(builder.build().toString()).tag(this).put(body).build();
        Call call = httpClient.newCall(request);
        return factory.makeFuture(call, new StatusParser(), new Future.Transformer<Boolean, Panel>() {
            @Override
            public Panel transform(Boolean result) {
                if (result) {
                    return Panel.getPanelFromPk(getManagedObjectContext(), pk);
                }
                return null;
            }
        });
    }
    //endregion

    private static void closeQuietly(Closeable closeable) {
        // Logs a failed close instead of throwing, so cleanup in a finally block cannot replace
        // the parse result or exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(IMADocument.class.getSimpleName(), "closeQuietly failed : " + e.getLocalizedMessage());
            }
        }
    }

    @NonNull
    public Future<Boolean> logout() {
        final Uri uri = configuration.getHostName().buildUpon().appendPath("api").appendPath("1.0").appendPath("accounts").appendPath("logout").appendPath("").build();
        // The placeholder part keeps the form non-empty, because MultipartBuilder.build() throws
        // when no part has been added.
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        builder.addFormDataPart("dummy", "dummy");

        Request request = new Request.Builder().url(uri.toString()).tag(this).post(builder.build()).build();
        Call call = httpClient.newCall(request);
        return factory.makeFuture(call, new StatusParser());
    }

    @NonNull
    public ManagedObjectContext getManagedObjectContext() {
        return managedObjectContext;
    }

    //region Pipeline and function helpers

    private static Object parseJsonData(Response response) throws ParserStageException {
        // Responses of 400 or more return null without reading the body. Otherwise the whole body
        // is buffered, its lines are joined without line breaks, and the first JSON value is read;
        // JSON and IO errors become a ParserStageException.
        final int statusCode = response.code();
        if (statusCode < 400) { // successful response code
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;
            try {
                inputStream = new ByteArrayInputStream(response.body().bytes());
                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);

                StringBuilder sbResult = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sbResult.append(line);
                }

                return new JSONTokener(sbResult.toString()).nextValue();
            } catch (JSONException | IOException jsonException) {
                throw new ParserStageException(jsonException);
            } finally {
                // Closing the reader also closes the stream it wraps; closing both is harmless, as
                // the second close does nothing.
                closeQuietly(inputStreamReader);
                closeQuietly(reader);
            }
        }
        return null;
    }

    /**
     * Success means any status code below 400, so redirects that reach the parser count as success
     * as well.
     */
    private static class StatusParser implements ServiceFuture.Parser<Boolean> {
        @Override
        public Boolean parse(Response response) throws Exception {
            final int statusCode = response.code();
            return statusCode < 400;
        }

        @Override
        public boolean shouldRunOnBackgroundThread() {
            return true;
        }
    }

    private static class PanelStatusParser implements ServiceFuture.Parser<String> {

        @Override
        public String parse(Response response) throws Exception {
            Object jsonData = parseJsonData(response);
            if (jsonData != null && jsonData instanceof JSONObject) {
                // optString never returns null, so a JSON object without a state field still
                // yields a string.
                return ((JSONObject) jsonData).optString("state");

            }
            return null;
        }

        @Override
        public boolean shouldRunOnBackgroundThread() {
            return true;
        }
    }

    private static class PanelPartialStateParser implements ServiceFuture.Parser<Boolean> {

        @Override
        public Boolean parse(Response response) throws Exception {
            Object jsonData = parseJsonData(response);
            if (jsonData != null && jsonData instanceof JSONObject) {
                return ((JSONObject) jsonData).optBoolean("partial", false);

            }
            return null;
        }

        @Override
        public boolean shouldRunOnBackgroundThread() {
            return true;
        }
    }

    /**
     * Runs the full collection pipeline and keeps only its first URI, or null when the list is
     * null or empty.
     */
    private static class RestObjectParser implements ServiceFuture.Parser<Uri> {

        private final RestCollectionParser collectionParser;

        public RestObjectParser(PersistentStoreCoordinator psc) {
            this.collectionParser = new RestCollectionParser(psc);
        }

        @Override
        public Uri parse(Response response) throws Exception {
            List<Uri> uris = collectionParser.parse(response);
            if (uris != null && uris.size() > 0) {
                return uris.get(0);
            }
            return null;
        }

        @Override
        public boolean shouldRunOnBackgroundThread() {
            return true;
        }
    }

    private static class RestCollectionParser implements ServiceFuture.Parser<List<Uri>> {

        final PersistentStoreCoordinator psc;

        public RestCollectionParser(PersistentStoreCoordinator psc) {
            this.psc = psc;
        }

        @Override
        public List<Uri> parse(Response response) throws Exception {

            // make sure the current thread has a Looper
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // The body is buffered fully in memory; the finally block below closes this stream
            // whatever the pipeline does.
            final InputStream stream = new ByteArrayInputStream(response.body().bytes());
            try {
                String mimetype = response.header("Content-Type");
                if (mimetype != null) {
                    // Drops parameters from the content type; for example "application/json;
                    // charset=utf-8" becomes "application/json". split always returns at least one
                    // element, so tokens[0] exists.
                    String tokens[] = mimetype.split(";");
                    if (tokens.length > 0) {
                        mimetype = tokens[0];
                    }
                }
                Pipeline pipeline = new Pipeline(psc.getContext());
                Uri uri;
                try {
                    // The request URI is handed to the pipeline with the data as the resource's
                    // URI.
                    uri = Uri.parse(response.request().uri().toString());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                Map<String, List<String>> multimap = response.headers().toMultimap();
                Map<String, String> headers = new HashMap<String, String>();
                // Flattens the headers to one value per name: a name with several values keeps the
                // first and logs a warning, and a name with no values is dropped.
                for (Map.Entry<String, List<String>> entry : multimap.entrySet()) {
                    if (entry.getValue().size() > 1) {
                        Log.w(LOG_TAG, String.format("header %s has %d values: %s", entry.getKey(), entry.getValue().size(), entry.getValue()));
                    }
                    if (entry.getValue().size() > 0) {
                        headers.put(entry.getKey(), entry.getValue().get(0));
                    }
                }
                FetchedData data = new FetchedData(stream, headers, mimetype, uri);
                Map<String, Object> extras = new HashMap<String, Object>();
                // The mapper and merger stages read the coordinator from the extras under their
                // own keys, so it is put under both.
                extras.put(BaseORMMapper.EXTRAS_PSC, psc);
                extras.put(ORMMergerStage.EXTRAS_PSC, psc);

                // The pipeline result is cast unchecked to a list of URIs.
                return (List<Uri>) pipeline.execute(data, extras);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean shouldRunOnBackgroundThread() {
            return true;
        }
    }

    /**
     * Runs the stages as parse, decode, map, then merge, and registers one mapper each for
     * delegations, panels and users under their keys.
     */
    private static class Pipeline extends DefaultPipeline {
        public Pipeline(Context context) {
            super(context);
        }

        @Override
        protected void buildPipeline(Context context) {
            DefaultParserStage parserStage = new DefaultParserStage();
            DefaultDecoderStage decoderStage = new DefaultDecoderStage();
            BasicMapperStage mapperStage = new BasicMapperStage();
            ORMMergerStage mergerStage = new ORMMergerStage();

            add(parserStage, PARSER_TAG);
            add(decoderStage, DECODER_TAG);
            add(mapperStage, MAPPER_TAG);
            add(mergerStage, MERGER_TAG);

            mapperStage.register(new DelegationMapper(), "delegations.delegation");
            mapperStage.register(new PanelMapper(), "panels.panel");
            mapperStage.register(new UserMapper(), "accounts.user");
        }
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the account is written; the client, store and context are rebuilt when the document
        // is read back.
        dest.writeParcelable(this.account, 0);
    }

    private IMADocument(Parcel in) {
        // Goes through the public constructor, so the token checks apply again and a new client,
        // image loader and context are created.
        this((Account) in.readParcelable(IMADocument.class.getClassLoader()));
    }

    /**
     * Required by Parcelable; each document created from a parcel is a new instance with its own
     * context.
     */
    public static final Parcelable.Creator<IMADocument> CREATOR = new Parcelable.Creator<IMADocument>() {
        public IMADocument createFromParcel(Parcel source) {
            return new IMADocument(source);
        }

        public IMADocument[] newArray(int size) {
            return new IMADocument[size];
        }
    };

    public @NonNull Account getAccount() {
        return account;
    }
}
