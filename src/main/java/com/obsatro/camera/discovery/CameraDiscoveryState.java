package com.obsatro.camera.discovery;

/** States of a camera discovery agent. */

public enum CameraDiscoveryState{
    /**
     * The Wi-Fi agent only moves between STOPPED and STARTED.
     */
    STARTED, STOPPED, NOT_FOUND
}
