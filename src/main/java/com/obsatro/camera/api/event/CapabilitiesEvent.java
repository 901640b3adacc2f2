package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Capabilities;

/**
 * Notify the application about the camera's capabilities.
 * 
 */
public class CapabilitiesEvent extends AbstractCameraApiResponseEvent {
    /**
     * Stored as passed with no null check; state and response code are kept by
     * AbstractCameraApiResponseEvent.
     */
    private Capabilities mCapabilities;

    /**
     * Notify the application about the camera's capabilities.
     * 
     * @param capabilities
     *            collection of capabilities of the camera
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public CapabilitiesEvent(Capabilities capabilities, State state, int responseCode) {
        // Only the reference is kept, so receivers share one Capabilities instance with whoever
        // built the event.
        super(state, responseCode);
        this.mCapabilities = capabilities;
    }

    /**
     * Returns the collection of capabilities of the camera.
     * 
     * @return the collection of capabilities of the camera
     */
    public Capabilities getCapabilities() {
        return mCapabilities;
    }
}
