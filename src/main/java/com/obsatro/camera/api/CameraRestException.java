package com.obsatro.camera.api;

/**
 * Describes a camera request that did not succeed, for logging: its state and HTTP code.
 */
public class CameraRestException extends Exception {

    public CameraRestException(AbstractCameraApiResponseEvent.State state, int responseCode) {
        super("state=" + state + " code=" + responseCode);
    }
}
