package com.obsatro.camera.api.model;

import com.obsatro.camera.api.NotSupportedException;

/**
 * The camera's own settings: serial number, GPS, microphone and image rotation.
 */
public interface CameraSettings {

    /** Setting id of the GPS. */
    int SETTING_GPS = 0;
    /** Setting id of the image rotation. */
    int SETTING_IMAGE_ROTATION = 2;
    /** Setting id of the heart-rate sensor. */
    int SETTING_HEART_RATE_SENSOR = 6;

    String getCameraSerialNumber();

    boolean isGpsEnabled();

    /**
     * @throws NotSupportedException if the camera has no external microphone setting
     */
    boolean isExternalMicEnabled() throws NotSupportedException;

    /**
     * @throws NotSupportedException if the camera has no image rotation setting
     */
    boolean isImageRotationEnabled() throws NotSupportedException;

    boolean isSettingSupported(int settingId);
}
