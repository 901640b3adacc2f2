/*
 * Sends pending registration work whenever a network becomes available. handleNetworkAvailable
 * runs up to four independent asynchronous requests with no ordering between them. The first is a
 * camera registration GET built by createRegisterUrlForCamera, sent when a camera id is known; the
 * others are any stored user registration, login and password change requests, sent through
 * MySportsWebServiceClient. Register and login requests are removed from storage after the server
 * answers with success or an error, but kept after a failure so the next call tries them again.
 */
package com.obsatro.malibu.registration;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.webservice.MySportsWebServiceClient;
import com.obsatro.malibu.webservice.model.MySportsErrorResponse;
import com.obsatro.malibu.webservice.model.ServiceConfig;

import java.io.IOException;

public class RegistrationNetworkHandler {

    private static final String TAG = "RegNetHandler";
    /**
     * Query parameter names of the camera registration URL; ProductId is always sent with the
     * fixed value below.
     */
    private static final String KEY_CAMERA_SERIAL = "Muid";
    private static final String KEY_CAMERA_SW_VERSION = "SwVer";
    private static final String KEY_CAMERA_HW_VERSION = "HwVer";
    private static final String KEY_PRODUCT_ID = "ProductId";
    private static final String KEY_APP_VERSION = "AppVer";
    private static final String PRODUCT_ID_VALUE = "8000";
    private RegistrationDataProvider mRegistrationDataProvider;
    private MySportsWebServiceClient mMySportsWebServiceClient;
    /**
     * Its getSelf address is the base of the camera registration URL, and it also configures the
     * MySports client.
     */
    private ServiceConfig mServiceConfig;

    //region Construction

    public RegistrationNetworkHandler(@NonNull ServiceConfig serviceConfig,
                                      @NonNull RegistrationDataProvider registrationDataProvider) {
        mServiceConfig = serviceConfig;
        mRegistrationDataProvider = registrationDataProvider;
    }
    //endregion

    //region Network handling

    public void handleNetworkAvailable() {

        // Camera registration is attempted only when a camera id is known. The provider is queried
        // again for each value, so each one is read at the moment it is used.
        if (mRegistrationDataProvider.getCameraId() != null) {
            // Compose camera registration web request
            String url = createRegisterUrlForCamera(mRegistrationDataProvider.getCameraId(),
                    mRegistrationDataProvider.getCameraFirmwareVersion(),
                    mRegistrationDataProvider.getAppVersionString());


            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(url);
            Request request = builder.build();
            Call call = client.newCall(request);
            // The call runs asynchronously and its outcome is only logged, so a failed camera
            // registration is not retried until handleNetworkAvailable runs again.
            call.enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException exception) {
                    Logger.exception(exception);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        Logger.debug(TAG, "Register response code: " + response.code());
                    } finally {
                        // Closing the body in finally releases the OkHttp connection even if
                        // logging throws.
                        response.body().close();
                    }
                }
            });
        }

        // A new client is created on every call and replaces the previous one held in the field.
        mMySportsWebServiceClient = new MySportsWebServiceClient(mServiceConfig);

        if (mRegistrationDataProvider.getMySportsUserRegisterRequest() != null) {
            Logger.debug(TAG, "Trying to register user...");

            mMySportsWebServiceClient
                    .createUser(mRegistrationDataProvider.getMySportsUserRegisterRequest(),
                            new MySportsWebServiceClient.RegisterUserCallback() {
                                @Override
                                public void onUserRegistered() {
                                    // Removing the request after success keeps the same user from
                                    // being registered again on the next network event.
                                    mRegistrationDataProvider.removeMySportsUserRegisterRequest();
                                }

                                @Override
                                public void onFailure() {
                                    Logger.debug(TAG, "Failure, possible no internet access.");
                                    // There was an exception or network issue, so do nothing.
                                }

                                @Override
                                public void onError(MySportsErrorResponse error) {
                                    Logger.warning(TAG, "Error trying to create user.");
                                    // A server error also discards the stored request, so a
                                    // request the server rejects is not resent.
                                    mRegistrationDataProvider.removeMySportsUserRegisterRequest();
                                }
                            });
        }

        // Login follows the same rules as registration: the request is removed on success or
        // server error and kept on failure.
        if (mRegistrationDataProvider.getMySportsLoginRequest() != null) {
            Logger.debug(TAG, "Trying to log in user...");

            mMySportsWebServiceClient.loginUser(mRegistrationDataProvider.getMySportsLoginRequest(),
                    new MySportsWebServiceClient.LoginCallback() {
                        @Override
                        public void onLoginSuccessful() {
                            mRegistrationDataProvider.removeMySportsLoginRequest();
                        }

                        @Override
                        public void onFailure() {
                            Logger.debug(TAG, "Failure, possible no internet access... ");
                            // There was an exception or network issue, so do nothing.
                        }

                        @Override
                        public void onError(MySportsErrorResponse error) {
                            Logger.warning(TAG, "Error trying to login user");
                            mRegistrationDataProvider.removeMySportsLoginRequest();
                        }
                    });
        }

        // The password change request is read straight from MalibuSharedPreferences rather than
        // from the data provider. No callback removes it, so it is sent again each time this
        // method runs while it stays stored.
        if (MalibuSharedPreferences.getMySportsPasswordChangeRequest() != null) {
            Logger.debug(TAG, "Trying to request password change...");

            mMySportsWebServiceClient.requestPasswordChange(
                    MalibuSharedPreferences.getMySportsPasswordChangeRequest(),
                    new MySportsWebServiceClient.PasswordResetCallback() {
                        @Override
                        public void onPasswordResetRequested() {
                            Logger.info(TAG, "Password reset request sent.");
                        }

                        @Override
                        public void onFailure() {
                            Logger.info(TAG, "Failed to send password reset request.");
                        }

                        @Override
                        public void onError(MySportsErrorResponse error) {
                            Logger.warning(TAG, "Error sending password reset. " +
                                    error.getErrorCode().getCode());
                        }
                    });
        }
    }
    //endregion

    //region Internal methods

    private String createRegisterUrlForCamera(String cameraSerial, String firmware,
                                              String appVersion) {
        // Query parameters are appended after any query already in the self address, and
        // Uri.Builder encodes the values. Example: serial "S1", firmware null and app version "a"
        // add Muid=S1&ProductId=8000&AppVer=a, with SwVer left out because firmware is null.
        Uri.Builder uriBuilder = Uri.parse(mServiceConfig.getSelf()).buildUpon();

        if (cameraSerial != null) {
            uriBuilder.appendQueryParameter(KEY_CAMERA_SERIAL, cameraSerial);
        }
        if (firmware != null) {
            // The firmware version is sent under the SwVer key
            uriBuilder.appendQueryParameter(KEY_CAMERA_SW_VERSION, firmware);
        }
        uriBuilder.appendQueryParameter(KEY_PRODUCT_ID, PRODUCT_ID_VALUE);
        uriBuilder.appendQueryParameter(KEY_APP_VERSION, appVersion);
        String url = uriBuilder.build().toString();
        Logger.debug(TAG, "Registering on url : " + url);
        return url;
    }

    //endregion
}
