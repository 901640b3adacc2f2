package com.obsatro.malibu.webservice;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obsatro.http.HttpCallback;
import com.obsatro.http.HttpResponseEvent;
import com.obsatro.http.TomTomHttpClient;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.update.firmware.FirmwareVersion;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.webservice.model.ErrorDetail;
import com.obsatro.malibu.webservice.model.MySportsErrorResponse;
import com.obsatro.malibu.webservice.model.ServiceConfig;
import com.obsatro.malibu.webservice.model.User;
import com.obsatro.malibu.webservice.request.MySportsLoginRequest;
import com.obsatro.malibu.webservice.request.MySportsPasswordChangeRequest;
import com.obsatro.malibu.webservice.request.MySportsUserRegisterRequest;
import com.obsatro.util.eventbus.EventBusHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.Closeable;
import java.io.IOException;

/**
 * Client of the account, service config and firmware web services that a {@link ServiceConfig}
 * names. The account calls return at once: each request goes out through {@link TomTomHttpClient},
 * its answer comes back as an {@link HttpResponseEvent} that {@link HttpCallback} posts on the
 * EventBus, and the caller's callback gets it on the main thread. onError means the service
 * answered with an error; onFailure means no answer came. The register and password change
 * requests are kept in {@link MalibuSharedPreferences} until the service answers them, so that
 * RegistrationNetworkHandler sends them again when a network comes up.
 */
public class MySportsWebServiceClient {

    private static final String TAG = "MySportsWSClient";
    private static final MediaType JSON = MediaType.parse(TomTomHttpClient.JSON_ENCODED_CONTENT_TYPE);
    private static final ResponseDispatcher sResponseDispatcher = new ResponseDispatcher();

    private final ServiceConfig mServiceConfig;

    public interface LoginCallback {
        void onLoginSuccessful();

        void onError(MySportsErrorResponse error);

        void onFailure();
    }

    public interface RegisterUserCallback {
        void onUserRegistered();

        void onError(MySportsErrorResponse error);

        void onFailure();
    }

    public interface PasswordResetCallback {
        void onPasswordResetRequested();

        void onError(MySportsErrorResponse error);

        void onFailure();
    }

    public MySportsWebServiceClient(ServiceConfig serviceConfig) {
        mServiceConfig = serviceConfig;
        EventBusHelper.registerSafe(sResponseDispatcher);
    }

    public void loginUser(MySportsLoginRequest loginRequest, final LoginCallback callback) {
        post(mServiceConfig.getAuthUserUrl(), loginRequest.toString(), new WebServiceResponseEvent() {
            @Override
            void onSuccess() {
                callback.onLoginSuccessful();
            }

            @Override
            void onError(MySportsErrorResponse error) {
                callback.onError(error);
            }

            @Override
            void onFailure() {
                callback.onFailure();
            }
        });
    }

    /**
     * Creates the account of the user, with the password to sign in with.
     */
    public void createUser(User user, String password, RegisterUserCallback callback) {
        MySportsUserRegisterRequest registerRequest = new MySportsUserRegisterRequest(user, password, null);
        MalibuSharedPreferences.setMySportsUserRegisterRequest(registerRequest);
        createUser(registerRequest, callback);
    }

    public void createUser(MySportsUserRegisterRequest registerRequest, final RegisterUserCallback callback) {
        post(mServiceConfig.getUserCreateUrl(), registerRequest.toString(), new WebServiceResponseEvent() {
            @Override
            void onSuccess() {
                MalibuSharedPreferences.removeMySportsUserRegisterRequest();
                callback.onUserRegistered();
            }

            @Override
            void onError(MySportsErrorResponse error) {
                MalibuSharedPreferences.removeMySportsUserRegisterRequest();
                callback.onError(error);
            }

            @Override
            void onFailure() {
                callback.onFailure();
            }
        });
    }

    /**
     * Starts a password reset for the account of the user's e-mail address.
     */
    public void requestPasswordChange(User user, PasswordResetCallback callback) {
        MySportsPasswordChangeRequest passwordChangeRequest = new MySportsPasswordChangeRequest(user.getEmail());
        MalibuSharedPreferences.setMySportsPasswordChangeRequest(passwordChangeRequest);
        requestPasswordChange(passwordChangeRequest, callback);
    }

    public void requestPasswordChange(MySportsPasswordChangeRequest passwordChangeRequest,
                                      final PasswordResetCallback callback) {
        post(mServiceConfig.getStartPasswordResetUrl(), passwordChangeRequest.toString(), new WebServiceResponseEvent() {
            @Override
            void onSuccess() {
                MalibuSharedPreferences.removeMySportsPasswordChangeRequest();
                callback.onPasswordResetRequested();
            }

            @Override
            void onError(MySportsErrorResponse error) {
                MalibuSharedPreferences.removeMySportsPasswordChangeRequest();
                callback.onError(error);
            }

            @Override
            void onFailure() {
                callback.onFailure();
            }
        });
    }

    /**
     * Blocking: fetches the service config from the config's own self URL.
     *
     * @return the config, or null on any failure
     */
    public ServiceConfig getServiceConfig() {
        try {
            String json = TomTomHttpClient.getStringResponse(mServiceConfig.getSelf());
            return json != null ? new Gson().fromJson(json, ServiceConfig.class) : null;
        } catch (IOException | JsonParseException e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * Blocking: fetches the newest firmware version offered for the product.
     *
     * @return the version (an invalid one if the XML can't be read), or null without an answer
     */
    public FirmwareVersion getFirmwareVersion(String productId) {
        Request request = TomTomHttpClient.newBuilder().url(mServiceConfig.getFirmwareUrl(productId)).get().build();
        Response response = TomTomHttpClient.request(request);
        if (response == null || !response.isSuccessful()) {
            Logger.warning(TAG, "No firmware version: " + (response != null ? response.code() : "no answer"));
            if (response != null) {
                closeBody(response);
            }
            return null;
        }
        try {
            return FirmwareVersion.createInstance(response.body().byteStream());
        } catch (IOException e) {
            Logger.exception(e);
            return null;
        } finally {
            closeBody(response);
        }
    }

    private static void closeBody(Response response) {
        Closeable body = response.body();
        try {
            body.close();
        } catch (IOException e) {
            Logger.exception(e);
        }
    }

    private static void post(String url, String json, WebServiceResponseEvent event) {
        Request request = TomTomHttpClient.newBuilder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .build();
        TomTomHttpClient.asyncRequest(request, new HttpCallback(event));
    }

    /**
     * The answer to one account call; knows the callback to hand it to.
     */
    abstract static class WebServiceResponseEvent extends HttpResponseEvent {
        abstract void onSuccess();

        abstract void onError(MySportsErrorResponse error);

        abstract void onFailure();

        void deliver() {
            if (getResponseState() == ResponseState.SUCCESS) {
                onSuccess();
            } else if (getResponseState() == ResponseState.ERROR) {
                onError(parseError(getBodyString()));
            } else {
                onFailure();
            }
        }

        private static MySportsErrorResponse parseError(String body) {
            MySportsErrorResponse error = null;
            try {
                error = new Gson().fromJson(body, MySportsErrorResponse.class);
            } catch (JsonParseException e) {
                Logger.exception(e);
            }
            if (error == null) {
                error = new MySportsErrorResponse(ErrorDetail.ErrorCode.ERROR_UNKNOWN, null);
            } else if (error.getErrorCode() == null) {
                error.setErrorCode(ErrorDetail.ErrorCode.ERROR_UNKNOWN);
            }
            return error;
        }
    }

    /**
     * Hands each answer posted on the EventBus to its callback, on the main thread.
     */
    public static final class ResponseDispatcher {
        private ResponseDispatcher() {
        }

        public void onEventMainThread(WebServiceResponseEvent event) {
            event.deliver();
        }
    }
}
