/*
 * Supplies registration data from shared preferences. Camera details come from the last connected
 * camera recorded in CameraSharedPreferences, the app version comes from MalibuApplication, and
 * pending MySports requests come from MalibuSharedPreferences.
 */
package com.obsatro.malibu.registration;

import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.malibu.MalibuApplication;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.webservice.request.MySportsLoginRequest;
import com.obsatro.malibu.webservice.request.MySportsUserRegisterRequest;

public class BanditRegistrationDataProvider implements RegistrationDataProvider {

    @Override
    public String getCameraId() {
        // The last connected camera is read twice, once for the null check and once for the value.
        // With no camera recorded the result is null, which makes RegistrationNetworkHandler skip
        // camera registration.
        return CameraSharedPreferences.getLastConnectedCamera() != null
                ? CameraSharedPreferences.getLastConnectedCamera().getCameraId() : null;
    }

    @Override
    public String getCameraFirmwareVersion() {
        return CameraSharedPreferences.getLastConnectedCamera() != null
                ? CameraSharedPreferences.getLastConnectedCamera().getFirmwareVersion() : null;
    }

    @Override
    public String getAppVersionString() {
        return MalibuApplication.getAppVersionStringForWeb();
    }

    @Override
    public MySportsUserRegisterRequest getMySportsUserRegisterRequest() {
        return MalibuSharedPreferences.getMySportsUserRegisterRequest();
    }

    @Override
    public void removeMySportsUserRegisterRequest() {
        // Called by RegistrationNetworkHandler once the server has answered, so the request is not
        // sent again.
        MalibuSharedPreferences.removeMySportsUserRegisterRequest();
    }

    @Override
    public MySportsLoginRequest getMySportsLoginRequest() {
        return MalibuSharedPreferences.getMySportsLoginRequest();
    }

    @Override
    public void removeMySportsLoginRequest() {
        MalibuSharedPreferences.removeMySportsLoginRequest();
    }
}
