/*
 * Holds the camera state before and after a change, for listeners that need both ends of the
 * transition; both values are set once, in the constructor.
 */
package com.obsatro.camera.event;

import com.obsatro.camera.CameraState;

/**
 * Event posted when camera's state was changed. 
 */
public class CameraStateChangedEvent {

    private CameraState mOldCameraState;
    
    private CameraState mNewCameraState;
    
    public CameraStateChangedEvent(CameraState oldState, CameraState newState) {
        mOldCameraState = oldState;
        mNewCameraState = newState;
    }
    
    public CameraState getOldState() {
        return mOldCameraState;
    }
    
    public CameraState getNewState() {
        return mNewCameraState;
    }
}
