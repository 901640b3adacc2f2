package com.obsatro.camera.api.model;

/**
 * A scene: the light conditions the camera records for.
 */
public interface Scene {

    /**
     * The scenes a camera may offer.
     */
    enum Mode {
        AUTO, BRIGHT, NIGHT, UNDERWATER, PHONE
    }

    Mode getSceneMode();
}
