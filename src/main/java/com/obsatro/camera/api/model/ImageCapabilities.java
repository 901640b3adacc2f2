package com.obsatro.camera.api.model;

import com.obsatro.camera.api.model.capability.ImageModeSetting;

import java.util.ArrayList;
import java.util.Map;

/**
 * The settings the camera offers in each photo mode.
 */
public class ImageCapabilities {

    private final Map<Image.Mode, ArrayList<ImageModeSetting>> mModeSettings;

    public ImageCapabilities(Map<Image.Mode, ArrayList<ImageModeSetting>> modeSettings) {
        mModeSettings = modeSettings;
    }

    /**
     * @return the settings of the mode, or null if the camera does not offer it
     */
    public ArrayList<ImageModeSetting> getModeSettings(Image.Mode mode) {
        return mModeSettings.get(mode);
    }
}
