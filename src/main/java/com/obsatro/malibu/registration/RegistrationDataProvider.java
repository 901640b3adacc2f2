/*
 * Supplies RegistrationNetworkHandler with camera and app details for camera registration, and
 * with pending MySports register and login requests, which it removes once they are answered.
 */
package com.obsatro.malibu.registration;

import com.obsatro.malibu.webservice.request.MySportsLoginRequest;
import com.obsatro.malibu.webservice.request.MySportsUserRegisterRequest;

public interface RegistrationDataProvider {

    String getCameraId();

    String getCameraFirmwareVersion();

    String getAppVersionString();

    MySportsUserRegisterRequest getMySportsUserRegisterRequest();

    void removeMySportsUserRegisterRequest();

    MySportsLoginRequest getMySportsLoginRequest();

    void removeMySportsLoginRequest();
}
