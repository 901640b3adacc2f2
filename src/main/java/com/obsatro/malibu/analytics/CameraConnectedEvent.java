package com.obsatro.malibu.analytics;

import com.crashlytics.android.answers.CustomEvent;

/**
 * Event that is sent to crashlytics when the user is able to connect to the camera.
 */
class CameraConnectedEvent extends CustomEvent {
    private static final String UNKNOWN_FW_VERSION = "Unknown";
    /**
     * The event name and key are reported verbatim to Answers. Changing either one reports under a
     * different name.
     */
    private static final String EVENT_NAME = "Camera connected event";
    private static final String KEY_VERSION = "FW Version";

    /**
     * Constructor for the CameraConnectedEvent
     *
     * @param firmwareVersion version of the connected camera's firmware, if null is provided "Unknown" will be used instead.
     */
    public CameraConnectedEvent(String firmwareVersion) {
        super(EVENT_NAME);
        // fall back to "Unknown" for null firmware versions
        putCustomAttribute(KEY_VERSION, (firmwareVersion != null) ? firmwareVersion : UNKNOWN_FW_VERSION);
    }
}
