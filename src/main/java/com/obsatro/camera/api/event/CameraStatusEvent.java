package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.CameraStatus;

/**
 * Notify the application about the camera current status.
 * 
 */
public class CameraStatusEvent extends AbstractCameraApiResponseEvent {

    /**
     * The status is stored as passed. Nothing here rejects null, so a non-null status depends on
     * the code that builds the event.
     */
    private CameraStatus mCameraStatus;

    /**
     * Notify the application about the camera current status.
     * 
     * @param cameraStatus
     *            current camera status (idle, recording, charging etc.)
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public CameraStatusEvent(CameraStatus cameraStatus, State state, int responseCode) {
        // State and response code go to AbstractCameraApiResponseEvent; this event adds only the
        // status.
        super(state, responseCode);
        this.mCameraStatus = cameraStatus;
    }

    /**
     * Returns the current camera status (idle, recording, charging etc.).
     * 
     * @return the current camera status (idle, recording, charging etc.)
     */
    public CameraStatus getCameraStatus() {
        return mCameraStatus;
    }
}
