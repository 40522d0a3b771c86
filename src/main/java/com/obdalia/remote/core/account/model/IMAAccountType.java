/*
 * Authenticates against the configured host and manages user records over HTTP. requestAccessToken
 * posts form credentials to the login endpoint and turns the JSON reply into an account.
 * checkAccessToken sends an OAuth-signed ping, and createUser and createOrUpdateUser send
 * multipart user forms. Every request uses one OkHttp client, and every result is a future from a
 * single ServiceFuture factory whose parser runs on a background thread. Host, API key and secret
 * are read from the current Configuration at call time, so it must be set before these calls.
 */
package com.obdalia.remote.core.account.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obdalia.remote.core.IMARemoteEntryPoint;
import com.obdalia.remote.core.model.UserForm;
import com.obdalia.remote.core.service.Configuration;
import com.obdalia.remote.core.service.IMAService;
import com.obdalia.remote.core.ui.common.BitmapRotationHelper;
import com.obdalia.remote.core.ui.utils.LoggingInterceptor;
import com.selvara.accountmanagement.Account;
import com.selvara.accountmanagement.AccountStore;
import com.selvara.accountmanagement.AccountType;
import com.selvara.authentication.utils.UDIDGenerator;
import com.selvara.rest2.Future;
import com.selvara.rest2.ServiceFuture;
import com.selvara.rest2.support.OkHttpOAuthConsumer;
import com.selvara.rest2.support.UserAgentInterceptor;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.json.JSONObject;

public class IMAAccountType extends AccountType {

    public static final String IDENTIFIER = "IMARemoteAccount.ACCOUNT_TYPE";

    /**
     * Shared by all requests; turns an OkHttp call plus a parser into a Future, or wraps an
     * exception as a failed Future.
     */
    private final ServiceFuture.Factory factory = new ServiceFuture.Factory();
    private final OkHttpClient httpClient;

    public IMAAccountType(Context context, AccountStore accountStore) {
        super(context, accountStore);
        httpClient = new OkHttpClient();
        httpClient.networkInterceptors().add(new UserAgentInterceptor(context));
        // Network interceptors see each request as actually sent, so the user agent header and
        // logging apply to every call from this client.
        httpClient.networkInterceptors().add(new LoggingInterceptor());
    }

    @Override
    public Future<Account> requestAccessToken(Map<String, Object> options) {
        // Only the username is used from here, as the new account's identifier; the form fields
        // come straight from the raw map below.
        Options accountOptions = new Options(options);
        // Host path plus api/1.0/accounts/login; the final empty segment makes the URL end with a
        // slash.
        Uri accountURI = Configuration.getCurrent().getHostName().buildUpon().appendPath("api").appendPath("1.0").appendPath("accounts").appendPath("login").appendPath("").build();
        MultipartBuilder mb = new MultipartBuilder().type(MultipartBuilder.FORM);

        String[] keys = {Options.API_KEY, Options.DEVICE_ID, Options.USERNAME, Options.PASSWORD};

        // Only these four keys are sent, and absent ones are skipped. A present value must be a
        // String, or the cast throws ClassCastException.
        for (String key : keys) {
            Object value = options.get(key);
            if (value != null)
                mb.addFormDataPart(key, (String) value);
        }

        // Tagging with this account type lets calls be found or cancelled by tag.
        final Request rq = new Request.Builder()
                .url(accountURI.toString())
                .tag(this)
                .post(mb.build()).build();

        return factory.makeFuture(httpClient.newCall(rq), new AccountParser(accountOptions.getUsername()));
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    private class AccountParser implements ServiceFuture.Parser<Account> {

        private final String accountIdentifier;

        public AccountParser(String accountIdentifier) {
            this.accountIdentifier = accountIdentifier;
        }

        @Override
        public boolean shouldRunOnBackgroundThread() {
            return true;
        }

        @Override
        public Account parse(Response response) throws Exception {
            // Reads the whole body as JSON. getString throws JSONException when any of the three
            // fields is missing, so such a reply fails the future.
            JSONObject json = new JSONObject(response.body().string());

            String tokenKey = json.getString("token_key");
            String tokenSecret = json.getString("token_secret");
            String userId = json.getString("user_id");

            return createAccount(accountIdentifier, tokenKey, tokenSecret, userId);
        }
    }


    @Override
    public Future<Boolean> checkAccessToken(Account account) {
        // Same URL scheme as login, ending in accounts/ping/.
        Uri accountURI = Configuration.getCurrent().getHostName().buildUpon().appendPath("api").appendPath("1.0").appendPath("accounts").appendPath("ping").appendPath("").build();
        Request rq = new Request.Builder().url(accountURI.toString()).tag(this).build();
        // Consumer holds the application key and secret from the current configuration, and the
        // account's token pair is added next.
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(Configuration.getCurrent().getApiKey(), Configuration.getCurrent().getApiSecret());

        consumer.setTokenWithSecret(account.getTokenKey(), account.getTokenSecret());
        // HMAC-SHA1 signing uses both the consumer secret and this token secret.
        HmacSha1MessageSigner messageSigner = new HmacSha1MessageSigner();
        messageSigner.setTokenSecret(account.getTokenSecret());
        consumer.setMessageSigner(messageSigner);

        try {
            // sign returns a wrapper around a new signed request; unwrap yields the OkHttp Request
            // that is actually sent.
            Request signed = (Request) consumer.sign(rq).unwrap();
            return factory.makeFuture(httpClient.newCall(signed), new StatusParser());
        }
        catch (OAuthMessageSignerException | OAuthExpectationFailedException | OAuthCommunicationException e) {
            // Signing errors are not thrown; they come back as an already failed future.
            return factory.makeFailure(e);
        }
    }

    /**
     * Builds the option map for requestAccessToken. The Context constructor fills the API key and
     * device UDID and leaves username and password null until set. The Map constructor copies all
     * four keys. build() puts only the non-null values, so unset fields are never sent.
     */
    public static class Options {

        private static final String API_KEY = "api_key";
        private static final String DEVICE_ID = "device_id";
        private static final String USERNAME = "username";
        private static final String PASSWORD = "password";

        private String apiKey;
        private String username;
        private String password;
        private String deviceId;

        public Options(Context context) {
            this.apiKey = Configuration.getCurrent().getApiKey();
            this.deviceId = UDIDGenerator.getUdid(context);
        }

        public Options(Map<String, Object> options) {
            this.apiKey = (String) options.get(API_KEY);
            this.deviceId = (String) options.get(DEVICE_ID);
            this.username = (String) options.get(USERNAME);
            this.password = (String) options.get(PASSWORD);
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public Map<String, Object> build() {
            Map<String, Object> result = new HashMap<>();

            if (apiKey != null) result.put(API_KEY, apiKey);
            if (username != null) result.put(USERNAME, username);
            if (password != null) result.put(PASSWORD, password);
            if (deviceId != null) result.put(DEVICE_ID, deviceId);

            return result;
        }
    }

    private static class StatusParser implements ServiceFuture.Parser<Boolean> {

        @Override
        public boolean shouldRunOnBackgroundThread() {
            return true;
        }

        @Override
        public Boolean parse(Response response) throws Exception {
            // Any status below 400 counts as success; for example 204 gives true and 403 gives
            // false.
            return response.code() < 400;
        }
    }

    public Future<Boolean> createUser(final UserForm accountForm) {
        final Uri accountURI = Configuration.getCurrent().getHostName().buildUpon().appendPath("api").appendPath("1.0").appendPath("accounts").appendPath("creation").appendPath("").build();
        // New users are created with POST (isPut false) using this instance's client.
        return createOrUpdateUser(httpClient, accountForm, accountURI, false);
    }

    /**
     * 64512 bytes is 63 × 1024.
     */
    private static final float MAX_IMAGE_SIZE = 64512.0f; // 63kB
    private static final float MAX_IMAGE_WIDTH = 200.0f;
    private static final float MAX_IMAGE_HEIGHT = 200.0f;

    private InputStream getAvatarInputStream(Uri uri) {
        Context context = IMARemoteEntryPoint.getInstance().getContext();

        // Loads the image within 200 by 200 pixels; a null bitmap means no avatar part is sent.
        Bitmap image = BitmapRotationHelper.loadBitmap(context, uri, (int) MAX_IMAGE_WIDTH, (int) MAX_IMAGE_HEIGHT);
        if (image == null)
            return null;

        // lower the JPEG quality until the image does not exceed MAX_IMAGE_SIZE
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        // The quality == 100 test forces at least one compression. For example, 80000 bytes at
        // quality 100 leads to a retry at 95; if that gives 60000 bytes the loop stops, with
        // quality already lowered to 90.
        while (quality == 100 || baos.size() > MAX_IMAGE_SIZE) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality = quality - 5;
        }

        byte[] bitmapData = baos.toByteArray();
        return new ByteArrayInputStream(bitmapData);
    }


    /**
     * Builds a multipart form from the form's cleaned data and sends it with PUT or POST to uri,
     * using the given client rather than the field. isPut must not be null, since it is unboxed
     * below.
     */
    public Future<Boolean> createOrUpdateUser(OkHttpClient httpClient, final UserForm accountForm, final Uri uri, final Boolean isPut) {
        // Form keys missing from this map are sent under their own name, e.g. first name goes out
        // as first_name.
        Map<String, String> fieldNames = new HashMap<String, String>();
        fieldNames.put(UserForm.FIRSTNAME, "first_name");
        fieldNames.put(UserForm.LASTNAME, "last_name");
        fieldNames.put(UserForm.TCU_ACCEPTED, "cgu_accepted");
        MultipartBuilder mb = new MultipartBuilder().type(MultipartBuilder.FORM);

        for (Map.Entry<String, Object> entry : accountForm.getCleanedData().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            String fieldName = fieldNames.get(entry.getKey());
            if (fieldName == null) {
                fieldName = entry.getKey();
            }

            // avatar is handled below
            if (UserForm.AVATAR.equals(fieldName)) {
                continue;
            }

            Object value = entry.getValue();
            // Strings go as they are and Booleans as "1" or "0"; values of any other type are left
            // out of the form.
            if (value instanceof String) {
                mb.addFormDataPart(fieldName, (String) entry.getValue());
            } else if (value instanceof Boolean) {
                mb.addFormDataPart(fieldName, (Boolean) entry.getValue() ? "1" : "0");
            }
        }

        String avatar = (String) accountForm.getCleanedData().get(UserForm.AVATAR);

        if (avatar != null) {
            InputStream inputStream = getAvatarInputStream(Uri.parse(avatar));

            if (inputStream != null) {
                // fieldNames never holds AVATAR, so the part is named avatar and carries the
                // recompressed JPEG as avatar.jpg.
                mb.addFormDataPart(fieldNames.get(UserForm.AVATAR) != null ? fieldNames.get(UserForm.AVATAR) : "avatar", "avatar.jpg", IMAService.RequestBodyUtil.create(IMAService.RequestBodyUtil.MEDIA_TYPE_JPG, inputStream));
            }
        }

        RequestBody body = mb.build();
        final Request.Builder rqBuilder = new Request.Builder()
                .url(uri.toString())
                .tag(this);
        if (isPut) {
            rqBuilder.put(body);
        } else {
            rqBuilder.post(body);
        }

        // The future yields true for any status below 400, as decided by StatusParser.
        return factory.makeFuture(httpClient.newCall(rqBuilder.build()), new StatusParser());
    }
}
