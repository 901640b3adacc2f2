package com.obsatro.camera.api.model;

import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;

/**
 * A video recording mode with its settings. An interval of 0 means automatic.
 */
public interface VideoMode {

    Video.Mode getMode();

    Resolution getResolution();

    Framerate getFramerate();

    String getFieldOfView();

    int getIntervalSecs();

    int getSlowMotionRate();
}
