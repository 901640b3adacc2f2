package com.obsatro.camera.connection;

/**
 * Implemented by clients that want to follow the connection a {@link CameraConnectionAgent}
 * makes to a camera.
 */
public interface CameraConnectionCallback {

    /**
     * Joining the camera's network has begun.
     */
    void onConnecting();

    /**
     * The phone is on the camera's network and can reach the camera.
     */
    void onConnected();

    /**
     * The phone is leaving the camera's network.
     */
    void onDisconnecting();

    /**
     * The phone is no longer on the camera's network.
     */
    void onDisconnected();

    /**
     * The camera's network could not be joined.
     */
    void onFailed();

    /**
     * The camera refused its PIN, the network's key.
     */
    void onInvalidPsk();
}
