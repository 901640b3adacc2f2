package com.obsatro.malibu.webservice;

import com.google.gson.Gson;
import com.obsatro.malibu.WebServicesTestBase;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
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

/**
 * The account requests that got no answer, kept by the web client and sent again by the
 * registration receiver when a network comes up. The screens' own calls are tested through
 * the screens (AccountScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MySportsWebServiceClientTest extends WebServicesTestBase {
    private static final String EMAIL = "rider@example.org";

    @Test
    public void requestsWithoutAnAnswerAreSentAgainWhenANetworkComesUp() throws Exception {
        MySportsWebServiceClient online = new MySportsWebServiceClient(new BanditServiceConfigProvider().getServiceConfig());
        call(answer -> online.createUser(new User(EMAIL), "secret1", answer));
        String address = System.getProperty("camera.address", "127.0.0.1");
        MySportsWebServiceClient offline = new MySportsWebServiceClient(new Gson().fromJson(
                mStandIn.getServiceConfigJson().replace(mStandIn.getBaseUrl(), "http://" + address + ":1"), ServiceConfig.class));

        User newUser = new User("new@example.org", "Bo", "Rider", "NL", null, true, "M", "NL");
        assertEquals(Answer.FAILURE, call(answer -> offline.createUser(newUser, "secret3", answer)));
        assertEquals(Answer.FAILURE, call(answer -> offline.requestPasswordChange(new User(EMAIL), answer)));
        assertNotNull(MalibuSharedPreferences.getMySportsUserRegisterRequest());
        assertNotNull(MalibuSharedPreferences.getMySportsPasswordChangeRequest());

        connectWifi();
        runUntil(() -> MalibuSharedPreferences.getMySportsUserRegisterRequest() == null
                && MalibuSharedPreferences.getMySportsPasswordChangeRequest() == null);

        assertEquals(Collections.singletonList(EMAIL), mStandIn.getPasswordResets());
        assertEquals(Answer.SUCCESS,
                call(answer -> online.loginUser(new MySportsLoginRequest("new@example.org", "secret3", true), answer)));
    }

    private String call(Consumer<Answer> request) throws Exception {
        Answer answer = new Answer();
        request.accept(answer);
        runUntil(() -> answer.mResult != null);
        return answer.mResult;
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
            mResult = ERROR;
        }

        @Override
        public void onFailure() {
            mResult = FAILURE;
        }
    }
}
