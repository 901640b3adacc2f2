package com.obsatro.camera.api.model;

import com.obsatro.camera.api.NotSupportedException;

/**
 * The camera's own settings: serial number, GPS, microphone and image rotation.
 */
public interface CameraSettings {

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

    /**
     * @param settingId 0 the GPS, 2 the image rotation, 6 the heart-rate sensor
     */
    boolean isSettingSupported(int settingId);
}
