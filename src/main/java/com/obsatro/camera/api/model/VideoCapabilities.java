package com.obsatro.camera.api.model;

import com.obsatro.camera.api.model.capability.VideoModeSetting;

import java.util.ArrayList;
import java.util.Map;

/**
 * The settings the camera offers in each video mode.
 */
public class VideoCapabilities {

    private final Map<Video.Mode, ArrayList<VideoModeSetting>> mSettings;

    public VideoCapabilities(Map<Video.Mode, ArrayList<VideoModeSetting>> settings) {
        mSettings = settings;
    }

    /**
     * @return the settings of the mode, or null if the camera does not offer it
     */
    public ArrayList<VideoModeSetting> getSettings(Video.Mode mode) {
        return mSettings.get(mode);
    }
}
