package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.CameraTime;

/**
 * Notify the application about the current camera date and time.
 * 
 */
public class CameraTimeEvent extends AbstractCameraApiResponseEvent {
    /**
     * Stored as passed. Nothing here rejects null, so the request state is what tells receivers
     * whether the time can be used.
     */
    private CameraTime mCameraTime;

    /**
     * Notify the application about the current camera date and time.
     * 
     * @param cameraTime
     *            the current camera date and time
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public CameraTimeEvent(CameraTime cameraTime, State state, int responseCode) {
        super(state, responseCode);
        this.mCameraTime = cameraTime;
    }

    /**
     * Returns the current camera date and time.
     * 
     * @return the current camera date and time
     */
    public CameraTime getCameraTime() {
        return mCameraTime;
    }
}
