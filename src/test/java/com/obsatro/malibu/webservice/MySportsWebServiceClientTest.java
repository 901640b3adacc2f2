package com.obsatro.malibu.webservice;

import com.google.gson.Gson;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.malibu.WebServicesTestBase;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ErrorDetail;
import com.obsatro.malibu.webservice.model.MySportsErrorResponse;
import com.obsatro.malibu.webservice.model.ServiceConfig;
import com.obsatro.malibu.webservice.model.User;
import com.obsatro.malibu.webservice.request.MySportsLoginRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The account calls of the sign-up, sign-in and forgot-password screens, and their replay by the
 * registration receiver when a network comes up (J3, J4, J5, J25).
 */
@RunWith(RobolectricTestRunner.class)
public class MySportsWebServiceClientTest extends WebServicesTestBase {
    private static final String EMAIL = "rider@example.org";

    @Test
    public void createsAnAccountThenSignsInAndAsksAPasswordReset() throws Exception {
        MySportsWebServiceClient client = new MySportsWebServiceClient(new BanditServiceConfigProvider().getServiceConfig());
        User user = new User(EMAIL, "Ann", "Rider", "NL", null, false, "F", "NL");

        assertEquals(Answer.SUCCESS, call(answer -> client.createUser(user, "secret1", answer)).mResult);
        assertNull(MalibuSharedPreferences.getMySportsUserRegisterRequest());
        assertEquals(ErrorDetail.ErrorCode.ERROR_EMAIL_EXISTS,
                call(answer -> client.createUser(user, "secret2", answer)).getDetailCode());

        assertEquals(Answer.SUCCESS,
                call(answer -> client.loginUser(new MySportsLoginRequest(EMAIL, "secret1", true), answer)).mResult);
        assertEquals(ErrorDetail.ErrorCode.ERROR_WRONG_PASSWORD,
                call(answer -> client.loginUser(new MySportsLoginRequest(EMAIL, "secret2", true), answer)).getDetailCode());
        assertEquals(ErrorDetail.ErrorCode.ERROR_MISSING_FIELD,
                call(answer -> client.loginUser(new MySportsLoginRequest(EMAIL, "", true), answer)).getDetailCode());

        assertEquals(Answer.SUCCESS, call(answer -> client.requestPasswordChange(new User(EMAIL), answer)).mResult);
        assertEquals(Collections.singletonList(EMAIL), mStandIn.getPasswordResets());
        assertNull(MalibuSharedPreferences.getMySportsPasswordChangeRequest());
    }

    @Test
    public void requestsWithoutAnAnswerAreSentAgainWithTheCameraRegistrationWhenANetworkComesUp() throws Exception {
        MySportsWebServiceClient online = new MySportsWebServiceClient(new BanditServiceConfigProvider().getServiceConfig());
        call(answer -> online.createUser(new User(EMAIL), "secret1", answer));
        String address = System.getProperty("camera.address", "127.0.0.1");
        MySportsWebServiceClient offline = new MySportsWebServiceClient(new Gson().fromJson(
                mStandIn.getServiceConfigJson().replace(mStandIn.getBaseUrl(), "http://" + address + ":1"), ServiceConfig.class));

        User newUser = new User("new@example.org", "Bo", "Rider", "NL", null, true, "M", "NL");
        assertEquals(Answer.FAILURE, call(answer -> offline.createUser(newUser, "secret3", answer)).mResult);
        assertEquals(Answer.FAILURE, call(answer -> offline.requestPasswordChange(new User(EMAIL), answer)).mResult);
        assertNotNull(MalibuSharedPreferences.getMySportsUserRegisterRequest());
        assertNotNull(MalibuSharedPreferences.getMySportsPasswordChangeRequest());

        Camera camera = new Camera();
        camera.setCameraId("A1B2C3");
        camera.setFirmwareVersion("1.2.3.4");
        CameraSharedPreferences.setLastConnectedCamera(camera);
        connectWifi();
        runUntil(() -> MalibuSharedPreferences.getMySportsUserRegisterRequest() == null
                && MalibuSharedPreferences.getMySportsPasswordChangeRequest() == null
                && !mStandIn.getRegistrations().isEmpty());

        assertEquals("A1B2C3", mStandIn.getRegistrations().get(0).get("Muid"));
        assertEquals("1.2.3.4", mStandIn.getRegistrations().get(0).get("SwVer"));
        assertEquals(Collections.singletonList(EMAIL), mStandIn.getPasswordResets());
        assertEquals(Answer.SUCCESS,
                call(answer -> online.loginUser(new MySportsLoginRequest("new@example.org", "secret3", true), answer)).mResult);
    }

    private Answer call(Consumer<Answer> request) throws Exception {
        Answer answer = new Answer();
        request.accept(answer);
        runUntil(() -> answer.mResult != null);
        return answer;
    }

    /**
     * What a callback was told.
     */
    private static class Answer implements MySportsWebServiceClient.LoginCallback,
            MySportsWebServiceClient.RegisterUserCallback, MySportsWebServiceClient.PasswordResetCallback {
        static final String SUCCESS = "success";
        static final String ERROR = "error";
        static final String FAILURE = "failure";
        String mResult;
        MySportsErrorResponse mError;

        ErrorDetail.ErrorCode getDetailCode() {
            assertEquals(ERROR, mResult);
            return mError.getDetails().get(0).getErrorCode();
        }

        @Override
        public void onLoginSuccessful() {
            mResult = SUCCESS;
        }

        @Override
        public void onUserRegistered() {
            mResult = SUCCESS;
        }

        @Override
        public void onPasswordResetRequested() {
            mResult = SUCCESS;
        }

        @Override
        public void onError(MySportsErrorResponse error) {
            mError = error;
            mResult = ERROR;
        }

        @Override
        public void onFailure() {
            mResult = FAILURE;
        }
    }
}
