package com.obsatro.camera.api.model;

/**
 * A photo mode with its settings.
 */
public interface ImageMode {

    Image.Mode getMode();

    String getResolution();

    int getCount();

    int getDurationSecs();

    int getIntervalSecs();
}
