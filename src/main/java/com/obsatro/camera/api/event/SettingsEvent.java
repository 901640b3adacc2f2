/*
 * Carries a camera settings result to the application, pairing the Settings object with the
 * response state and code that the base class keeps.
 */
package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Settings;

/**
 * Notify the application about the camera's settings.
 */
public class SettingsEvent extends AbstractCameraApiResponseEvent {

    private Settings mSettings;

    public SettingsEvent(Settings settings, State state, int responseCode) {
        super(state, responseCode);
        mSettings = settings;
    }

    public Settings getSettings() {
        return mSettings;
    }
}
