package com.obsatro.camera.api.model;

import com.obsatro.camera.api.NotSupportedException;

/**
 * The camera's settings. Of the video and image mode, the one that is set is the camera's current
 * mode.
 */
public interface Settings {

    CameraSettings getCameraSettings();

    WifiSettings getWifiSettings();

    VideoMode getVideoMode();

    ImageMode getImageMode();

    /**
     * @throws NotSupportedException if the camera has no scenes
     */
    Scene getSceneSettings() throws NotSupportedException;
}
