package com.obsatro.camera;

/**
 * State of the camera on UI..
 *
 */
public enum CameraState {
    /**
     * Connection states shown on the UI; INVALID_PSK is distinct from FAILED.
     */
    CONNECTING,
    CONNECTED,
    FAILED,
    DISCONNECTING,
    DISCONNECTED,
    INVALID_PSK
}
