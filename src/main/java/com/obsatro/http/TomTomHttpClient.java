package com.obsatro.http;

import android.os.Bundle;
import android.util.Base64;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.MalibuApplication;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.Source;

/**
 * Static holder for the one shared OkHttpClient, its interceptors and the authorization token
 * store.
 */
public class TomTomHttpClient {

    public static final int DEFAULT_CONNECTION_TIMEOUT = 120;
    public static final String JSON_ENCODED_CONTENT_TYPE = "application/json";
    public static final String URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String ROW_DATA = "access_token_secret=%s&access_token=%s";
    public static final String AUTHORIZATION_DATA_PROTOCOL = "https";
    public static final String USER_AGENT = "User-Agent";
    public static final String CONTENT_TYPE = "Content-Type";
    private static final String TAG = "TomTomHttpClient";

    /**
     * Build type; network logging is only added for non-release builds.
     */
    private static final String BUILD_TYPE = "release";
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    private static final AuthorizationInterceptor sAuthorizationInterceptor = new AuthorizationInterceptor();

    static {

        final OkHttpClient client = sHttpClient;
        // Sets only the connect timeout, at 120 seconds; read and write timeouts keep OkHttp's
        // defaults.
        client.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.SECONDS);

        if (!BUILD_TYPE.equalsIgnoreCase("release")) {
            client.networkInterceptors().add(new LoggingInterceptor());
        }

        client.networkInterceptors().add(sAuthorizationInterceptor);

        // Added last among the network interceptors, so every request sent on the wire carries
        // this User-Agent.
        client.networkInterceptors().add(new UserAgentInterceptor(MalibuApplication.getUserAgentString()));
    }

    /**
     * Encodes a device-based authorization two part token for this destination
     *
     * @param token_auth        authentication part of the authorization token
     * @param token_secret      secret part of the authorization token
     */
    public static String encodeTwoPartToken(final String token_auth, final String token_secret) {
        // Example: "a" and "b" build "D:a:b", which encodes to "RDphOmI=". NO_WRAP keeps the value
        // on one line so it can go in a header. getBytes() uses the platform default charset.
        return Base64.encodeToString(("D:" + token_auth +":" + token_secret).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Enqueues the {@code request}; the result is delivered to {@code callBack}.
     * 
     * @param request A HTTP request.
     * @param callBack The call back.
     */
    public static void asyncRequest(Request request, Callback callBack) {
        // The callback runs on OkHttp's worker thread, not the caller's.
        sHttpClient.newCall(request).enqueue(callBack);
    }

    public static Request.Builder newBuilder() {
        return new Request.Builder();
    }

    /**
     * Blocking. Returns null on any IOException instead of throwing, so callers must check for
     * null.
     */
    public static Response request(Request request)
    {
        Response response = null;
        try {
            response = sHttpClient.newCall(request).execute();
        } catch (IOException ignored) {}
        return response;
    }

    /**
     * Requests for a response, and converts it to string.
     *
     * @param requestUrl An url to request the response from.
     * @return Response as string or null on failure.
     */
    public static String getStringResponse(String requestUrl) throws IOException  {
        // Returns null for a null URL, a failed call or a non-2xx status. Only body().string() can
        // throw IOException here.
        String strResponse = null;
        if (requestUrl != null) {
            Request.Builder builder = TomTomHttpClient.newBuilder();
            Request configUrlReq = builder.url(requestUrl).get().build();
            Response configUrlRes = TomTomHttpClient.request(configUrlReq);
            if (configUrlRes != null && configUrlRes.isSuccessful()) {
                strResponse = configUrlRes.body().string();
            } else if (configUrlRes != null) {
                Util.closeQuietly(configUrlRes.body());
            }
        }
        return strResponse;
    }

    /**
     * @param contentType Content type of multipart form data.
     * @param buffer BufferSource to extract the data from.
     * @return RequestBody that is accepted by {@link com.squareup.okhttp.Request.Builder#post(RequestBody)}.
     */
    public static RequestBody createMultipartBody(final MediaType contentType,
                                                  final Buffer buffer) {
        return new RequestBody() {
            @Override public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // The buffer's current size. writeTo drains the buffer, so after one write this is
                // 0.
                return buffer.size();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // writeAll consumes the buffer, which is then closed, so this body can be written
                // only once.
                Source source = buffer;
                try {
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }

    public static void cancelRequest(Object tag) {
        // Cancels every queued or running call whose request tag equals tag.
        sHttpClient.cancel(tag);
    }

    /**
     * An access token paired with the base URI it may be sent to.
     */
    public static class Token {

        protected String mToken;
        protected URI mUrlDomain = null;
        /**
         *
         * @param urlDomain base URI with which the access token is positively associated with.
         */
        public Token(final String urlDomain) {
            // A null, empty or unparsable domain leaves mUrlDomain null, and the interceptor then
            // never attaches this token.
            if(urlDomain != null && !urlDomain.isEmpty()) {
                try {
                    mUrlDomain = new URI(urlDomain);
                } catch(URISyntaxException e) {
                    Logger.exception(e);
                }
            }
        }

        public String getToken() {
            return mToken;
        }

        public URI getUrlDomain() {
            return mUrlDomain;
        }
    }

    public static class DeviceToken extends Token {
        public DeviceToken(final String loginUrl, final String token_auth, final String token_secret) {
            super(loginUrl);
            // If either part is null, mToken stays null.
            if (token_auth != null && token_secret != null) {
                mToken = encodeTwoPartToken(token_auth, token_secret);
            }
        }
    }

    public static class UserToken extends Token {
        public UserToken(final String loginUrl, final String token) {
            super(loginUrl);
            mToken = token;
        }
    }
    /**
     * OkHttp interceptor, that adds Authorization headers dynamically.
     *
     * {@link AuthorizationInterceptor#setUserToken(UserToken)}
     * {@link AuthorizationInterceptor#setDeviceTokens(DeviceToken)}
     * {@link AuthorizationInterceptor#clearDeviceTokens()}
     * {@link AuthorizationInterceptor#setUserToken(UserToken)}
     *
     * {@link AuthorizationInterceptor#getUserToken()}
     * {@link AuthorizationInterceptor#clearAll()}
     *
     */
    public static final class AuthorizationInterceptor implements Interceptor {
        /**
         * EnumMap iterates in declaration order, so a USER entry is always picked before DEVICE.
         * This order is the priority.
         */
        private enum Priority {
            //* more token priority
            USER,
            DEVICE
        }

        public static final String SCHEME = "Bearer";

        /**
         * Accessed only from synchronized methods, or through them as in addHeader.
         */
        private final EnumMap<Priority, Token> mTokens = new EnumMap<>(Priority.class);

        private AuthorizationInterceptor() {
        }
        /**
         * Gets the first authorization token.
         *
         * @return The token, or null, if none of the tokens were set.
         */
        private synchronized String firstToken() {
            // Only the first entry is looked at; later tokens are never reached from here.
            Iterator<Token> iterator = mTokens.values().iterator();
            if (iterator.hasNext()) {
                Token mapValue = iterator.next();
                if (mapValue != null) {
                    return mapValue.getToken();
                }
            }
            return null;
        }

        /**
         * Gets the URL domain of the first authorization token.
         *
         * @return The URL domain, or null, if none of the tokens were set.
         */
        private synchronized URI firstTokensUrlDomain() {
            Iterator<Token> iterator = mTokens.values().iterator();
            if (iterator.hasNext()) {
                Token mapValue = iterator.next();
                if (mapValue != null) {
                    return mapValue.getUrlDomain();
                }
            }
            return null;
        }
        @Override
        public Response intercept(Chain chain) throws IOException  {
            final String token;
            final URI uri;
            synchronized (this) {
                token = firstToken();
                uri = firstTokensUrlDomain();
            }
            Request request = chain.request();

            URI uriRequest = request.uri();
            /**
             * only add token in any request with https and token.url == request.uri.host
             */
            if((token != null) && (uri != null) && (uriRequest != null)
                    && uriRequest.getScheme().equalsIgnoreCase(AUTHORIZATION_DATA_PROTOCOL)
                    && uriRequest.getHost().equalsIgnoreCase(uri.getHost())
                    && (uriRequest.getPort() == uri.getPort())) {
                // Reached only for https requests whose host (ignoring case) and port equal the
                // token domain's. getPort() is -1 when a URI has no explicit port, so an explicit
                // port on only one side never matches.
                request = request.newBuilder()
                        .addHeader("Authorization", SCHEME + " " + token)
                        .build();
                Logger.warning(TAG,"adding Authorization " + SCHEME);
            }

            // Requests without a matching token go out unchanged.
            return chain.proceed(request);
        }

        /**
         * Sets as device authorization tokens. The tokens are ignored if user authorization
         * is set.
         *
         * @param deviceToken        the device token
         */
        public synchronized void setDeviceTokens(final DeviceToken deviceToken) {
            // Stored even when a user token is set; it takes effect only once the USER entry is
            // removed.
            mTokens.put(Priority.DEVICE, deviceToken);
            Logger.warning(TAG,"setDeviceTokens: " + sAuthorizationInterceptor);
        }

        /**
         * Removes device authorization tokens.
         */
        public synchronized void clearDeviceTokens() {
            mTokens.remove(Priority.DEVICE);
            Logger.warning(TAG,"clearDeviceTokens: " + sAuthorizationInterceptor);
        }

        /**
         * Sets the user authorization token.
         *
         * @param userToken The authorization token.
         * When this parameter is non-null, all other tokens than the user token are ignored.
         */
        public synchronized void setUserToken(final UserToken userToken) {
            mTokens.put(Priority.USER, userToken);
            Logger.warning(TAG,"setUserToken: " + sAuthorizationInterceptor);
        }

        public synchronized String getUserToken() {
            // Empty string, not null, when no user token entry is stored.
            String token = "";
            Token mapValue = mTokens.get(Priority.USER);
            if(mapValue != null) {
                token = mapValue.getToken();
            }
            return token;
        }

        /**
         * Clears all authorization tokens.
         */
        public synchronized void clearAll() {
            // Removes both user and device tokens.
            mTokens.clear();
            Logger.warning(TAG,"clearAll: " +sAuthorizationInterceptor);
        }

        /**
         * Adds an authentication header to the {@code args}.
         *
         * @param key Authentication header key.
         * @param args Arguments.
         */
        public void addHeader(final String key, final Bundle args) {
            // Uses the same USER-before-DEVICE choice as intercept, but with no host check.
            // Nothing is added when no token exists.
            final String token = firstToken();
            if (token != null) {
                args.putString(key, SCHEME + " " + token);
            }
        }

        @Override
        public synchronized String toString() {
            return getClass().getSimpleName() + ":  " + mTokens;
        }
    }

    /**
     * Times each network exchange with nanoTime. For example, 1,500,000 ns is logged as 1.5ms.
     */
    static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();

            Logger.debug(TAG, "HEADERS: " + request.headers());

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();

            Logger.debug(TAG, String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            return response;
        }
    }

    static class UserAgentInterceptor implements Interceptor {

        private final String mUserAgent;

        public UserAgentInterceptor(String userAgent) {
            mUserAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();

            // removeHeader comes first so exactly one User-Agent remains, replacing any set
            // earlier.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader(USER_AGENT)
                    .addHeader(USER_AGENT, mUserAgent)
                    .build();

            return chain.proceed(requestWithUserAgent);
        }
    }
}
