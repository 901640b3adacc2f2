package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.ViewfinderStatus;

/**
 * Notify the application whether the camera streams its viewfinder. The status is there on an error too.
 */
public class ViewfinderStatusEvent extends AbstractCameraApiResponseEvent {

    private ViewfinderStatus mViewfinderStatus;

    public ViewfinderStatusEvent(ViewfinderStatus viewfinderStatus, State state, int responseCode) {
        super(state, responseCode);
        mViewfinderStatus = viewfinderStatus;
    }

    public ViewfinderStatus getViewfinderStatusObject() {
        return mViewfinderStatus;
    }
}
